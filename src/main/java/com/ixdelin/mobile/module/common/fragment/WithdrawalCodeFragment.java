/*
 * Lets the user type a pickup code and submit it for verification. Clicking confirm trims the
 * input and shows a prompt toast when it is empty; otherwise it calls the API client. On success
 * it posts a verified-order event on the default event bus, shows a success toast and finishes the
 * host activity. On failure it shows the error through the toast helper.
 */
package com.ixdelin.mobile.module.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.ApiClient;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.utils.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import okhttp3.ResponseBody;

/*
*   提货码核销页面
* */
public class WithdrawalCodeFragment extends Fragment {

    private Context context;
    private EditText codeInput;
    private Button confirmButton;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the toasts and resource lookups made later in the click and network callbacks.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own layout params are not resolved
        // against the container.
        return inflater.inflate(R.layout.mcommon_fragment_withdrawal_code, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        codeInput = view.findViewById(R.id.ed_withdrawal_code);
        confirmButton = view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = codeInput.getText().toString().trim();
                // Input made only of whitespace counts as empty after the trim and gets the prompt
                // instead of a request.
                if (!TextUtils.isEmpty(code)) {
                    verifyCode(code);
                } else {
                    ToastUtils.showToast(context, context.getResources().getString(R.string.community_no_pick_up_code));
                }
            }
        });
    }

    private void verifyCode(String code) {
        ApiClient.getInstance().verifyPickUpCode(code, new ApiCallbacks.Callback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // The event is posted before the activity finishes, so subscribers receive it
                // while the screen is still alive.
                EventBus.getDefault().post(new AMEvent.CommunityOrderVerified());
                ToastUtils.showToastRes(context, R.string.community_toast_check_off_success);
                // getActivity returns null if the fragment was detached before the response
                // arrived; finishing is then skipped while the event and toast still go out.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onFail(Throwable t) {
                ToastUtils.showError(context, t);
            }
        });
    }
}

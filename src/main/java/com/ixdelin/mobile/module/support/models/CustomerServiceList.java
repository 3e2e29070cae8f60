package com.ixdelin.mobile.module.support.models;

import com.ixdelin.mobile.module.common.models.MaxResponse;

/** A page of customer services. */
public class CustomerServiceList extends MaxResponse<CustomerService> {
}

/*
 * Deletes a single file as a batch of one, so the file is marked deleted once the server answers.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLPrivateFile;

import java.util.Collections;

class DeleteHandler extends BatchDeleteHandler {

  DeleteHandler(MLPrivateFile file, MLCallback callback) {
    super(Collections.singletonList(file), callback);
  }
}

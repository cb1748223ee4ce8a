/*
 * Binds the dialog_person layout, an entry field with title, cancel and confirm texts on a
 * RelativeLayout root. inflate builds the tree from R.layout.dialog_person and bind fills the
 * fields, so every field is non-null once an instance exists. resV2DialogPasswordId1 is the root
 * itself, and getRoot returns that same view.
 */
package com.example.PalmDemoBuiltIn960.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.PalmDemoBuiltIn960.R;

public final class DialogPersonBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * Text entry found under the root by R.id.edtUser; bind checks it first.
   */
  public final EditText edtUser;

  public final RelativeLayout resV2DialogPasswordId1;

  public final TextView tvCancel;

  public final TextView tvConfirm;

  public final TextView tvTitle;

  private DialogPersonBinding(RelativeLayout rootView, EditText edtUser,
      RelativeLayout resV2DialogPasswordId1, TextView tvCancel, TextView tvConfirm,
      TextView tvTitle) {
    this.rootView = rootView;
    this.edtUser = edtUser;
    this.resV2DialogPasswordId1 = resV2DialogPasswordId1;
    this.tvCancel = tvCancel;
    this.tvConfirm = tvConfirm;
    this.tvTitle = tvTitle;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static DialogPersonBinding inflate(LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  public static DialogPersonBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_person, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogPersonBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Lookups run in the order edtUser, tvCancel, tvConfirm, tvTitle and stop at the first null.
    // Only that view is reported, even if later ones are missing too.
    missingId: {
      id = R.id.edtUser;
      EditText edtUser = ViewBindings.findChildViewById(rootView, id);
      if (edtUser == null) {
        break missingId;
      }

      // No lookup here, so id keeps R.id.edtUser; this cast cannot send control to the error path.
      RelativeLayout resV2DialogPasswordId1 = (RelativeLayout) rootView;

      id = R.id.tvCancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvConfirm;
      TextView tvConfirm = ViewBindings.findChildViewById(rootView, id);
      if (tvConfirm == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new DialogPersonBinding((RelativeLayout) rootView, edtUser, resV2DialogPasswordId1,
          tvCancel, tvConfirm, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

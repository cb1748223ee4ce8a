/*
 * Binds the dialog_app_init layout: inflate creates the view tree and passes its root to bind,
 * which resolves each required child by id and returns one object holding them. The root
 * LinearLayout doubles as resV2DialogAppInitId1, so getRoot and that field return the same view. A
 * missing child stops binding with a NullPointerException naming its resource.
 */
package com.example.PalmDemoBuiltIn960.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.PalmDemoBuiltIn960.R;

public final class DialogAppInitBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Aliases rootView; bind takes it from the root cast rather than from an id lookup.
   */
  public final LinearLayout resV2DialogAppInitId1;

  public final LinearLayout resV2DialogAppInitId6;

  public final TextView tvCancel;

  public final TextView tvConfirm;

  public final TextView tvTitle;

  private DialogAppInitBinding(LinearLayout rootView, LinearLayout resV2DialogAppInitId1,
      LinearLayout resV2DialogAppInitId6, TextView tvCancel, TextView tvConfirm,
      TextView tvTitle) {
    this.rootView = rootView;
    this.resV2DialogAppInitId1 = resV2DialogAppInitId1;
    this.resV2DialogAppInitId6 = resV2DialogAppInitId6;
    this.tvCancel = tvCancel;
    this.tvConfirm = tvConfirm;
    this.tvTitle = tvTitle;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static DialogAppInitBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogAppInitBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_app_init, parent, false);
    // The root is added by hand after inflating with attach false, so bind gets the root either
    // way. A null parent with attachToParent true throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogAppInitBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      // This cast runs before any id is set, so a root of another type fails with
      // ClassCastException instead of the missing-view message.
      LinearLayout resV2DialogAppInitId1 = (LinearLayout) rootView;

      id = R.id.res_v2_dialog_app_init_id_6;
      LinearLayout resV2DialogAppInitId6 = ViewBindings.findChildViewById(rootView, id);
      if (resV2DialogAppInitId6 == null) {
        break missingId;
      }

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

      return new DialogAppInitBinding((LinearLayout) rootView, resV2DialogAppInitId1,
          resV2DialogAppInitId6, tvCancel, tvConfirm, tvTitle);
    }
    // Reached only through a break, when id holds the last id tried; getResourceName turns it into
    // the readable package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

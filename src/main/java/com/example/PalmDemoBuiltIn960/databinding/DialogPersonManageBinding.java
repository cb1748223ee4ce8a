/*
 * Binds the dialog_person_manage layout, which holds a scroll view, a linear container and empty,
 * title and cancel texts. inflate creates the tree and bind resolves all five children by id
 * before building the object, so a partial binding never exists. Unlike the other dialogs here, no
 * field aliases the root; the RelativeLayout root is reached only through getRoot.
 */
package com.example.PalmDemoBuiltIn960.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.PalmDemoBuiltIn960.R;

public final class DialogPersonManageBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * Found by R.id.llPersonContainer; bind checks it first, so its absence is reported before any
   * other.
   */
  public final LinearLayout llPersonContainer;

  public final ScrollView svPersonList;

  public final TextView tvCancel;

  public final TextView tvEmpty;

  public final TextView tvTitle;

  private DialogPersonManageBinding(RelativeLayout rootView, LinearLayout llPersonContainer,
      ScrollView svPersonList, TextView tvCancel, TextView tvEmpty, TextView tvTitle) {
    this.rootView = rootView;
    this.llPersonContainer = llPersonContainer;
    this.svPersonList = svPersonList;
    this.tvCancel = tvCancel;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static DialogPersonManageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing the real parent to the inflater lets it use that container's layout params for the
   * root, even when attachToParent is false.
   */
  public static DialogPersonManageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_person_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogPersonManageBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Each id is stored before its lookup, so the error after the block can name the view that was
    // absent. For example, with tvEmpty missing, the first three lookups pass and the message
    // carries tvEmpty's resource name.
    missingId: {
      id = R.id.llPersonContainer;
      LinearLayout llPersonContainer = ViewBindings.findChildViewById(rootView, id);
      if (llPersonContainer == null) {
        break missingId;
      }

      id = R.id.svPersonList;
      ScrollView svPersonList = ViewBindings.findChildViewById(rootView, id);
      if (svPersonList == null) {
        break missingId;
      }

      id = R.id.tvCancel;
      TextView tvCancel = ViewBindings.findChildViewById(rootView, id);
      if (tvCancel == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root is cast only here, after every lookup succeeded; a root that is not a
      // RelativeLayout still fails with ClassCastException.
      return new DialogPersonManageBinding((RelativeLayout) rootView, llPersonContainer,
          svPersonList, tvCancel, tvEmpty, tvTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_person_manage layout, a row with name, delete and update texts on a LinearLayout
 * root. inflate builds the tree from R.layout.item_person_manage, and bind finds the three texts
 * by id. If any is missing, bind fails with a NullPointerException that names the first missing
 * one. Each inflate call produces a fresh tree and binding, so one row's views are not shared with
 * another.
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

public final class ItemPersonManageBinding implements ViewBinding {
  private final LinearLayout rootView;

  public final TextView tvDelete;

  public final TextView tvPersonName;

  public final TextView tvUpdatePalm;

  private ItemPersonManageBinding(LinearLayout rootView, TextView tvDelete, TextView tvPersonName,
      TextView tvUpdatePalm) {
    this.rootView = rootView;
    this.tvDelete = tvDelete;
    this.tvPersonName = tvPersonName;
    this.tvUpdatePalm = tvUpdatePalm;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemPersonManageBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only lends layout params to the inflater; attaching happens in the next step and
   * requires a non-null parent.
   */
  public static ItemPersonManageBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_person_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemPersonManageBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Lookups run in the order tvDelete, tvPersonName, tvUpdatePalm. If tvPersonName is absent, id
    // holds R.id.tvPersonName at the break and tvUpdatePalm is never searched.
    missingId: {
      id = R.id.tvDelete;
      TextView tvDelete = ViewBindings.findChildViewById(rootView, id);
      if (tvDelete == null) {
        break missingId;
      }

      id = R.id.tvPersonName;
      TextView tvPersonName = ViewBindings.findChildViewById(rootView, id);
      if (tvPersonName == null) {
        break missingId;
      }

      id = R.id.tvUpdatePalm;
      TextView tvUpdatePalm = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdatePalm == null) {
        break missingId;
      }

      // The root is cast only after all three texts were found, so a root of the wrong type throws
      // ClassCastException here, not earlier.
      return new ItemPersonManageBinding((LinearLayout) rootView, tvDelete, tvPersonName,
          tvUpdatePalm);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

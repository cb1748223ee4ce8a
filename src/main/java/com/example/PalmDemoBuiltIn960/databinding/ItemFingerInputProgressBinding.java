/*
 * Binds the item_finger_input_progress layout, a LinearLayout root holding one description text.
 * inflate builds the tree and bind casts the root and looks up the text by id.
 * llFingerInputProgressItem and getRoot both return the root view.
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

public final class ItemFingerInputProgressBinding implements ViewBinding {
  private final LinearLayout rootView;

  /**
   * Same object as rootView, cast from the root rather than found by id.
   */
  public final LinearLayout llFingerInputProgressItem;

  public final TextView tvFingerInputProgressItemDesc;

  private ItemFingerInputProgressBinding(LinearLayout rootView,
      LinearLayout llFingerInputProgressItem, TextView tvFingerInputProgressItemDesc) {
    this.rootView = rootView;
    this.llFingerInputProgressItem = llFingerInputProgressItem;
    this.tvFingerInputProgressItemDesc = tvFingerInputProgressItemDesc;
  }

  @Override
  public LinearLayout getRoot() {
    return rootView;
  }

  public static ItemFingerInputProgressBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, the root is added to the parent after inflation, so the parent must
   * be non-null. Either way, bind receives the root, not the parent.
   */
  public static ItemFingerInputProgressBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_finger_input_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ItemFingerInputProgressBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    LinearLayout llFingerInputProgressItem = (LinearLayout) rootView;
    int id;
    // Only one child is required, so tv_finger_input_progress_item_desc is the only id that can
    // reach the error path. A root of another type has already thrown ClassCastException at the
    // cast above.
    missingId: {
      id = R.id.tv_finger_input_progress_item_desc;
      TextView tvFingerInputProgressItemDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvFingerInputProgressItemDesc == null) {
        break missingId;
      }

      return new ItemFingerInputProgressBinding((LinearLayout) rootView,
          llFingerInputProgressItem, tvFingerInputProgressItemDesc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

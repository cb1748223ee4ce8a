/*
 * Binds the dialog_score_threshold layout: one entry field and three texts on a RelativeLayout
 * root. inflate builds the tree from R.layout.dialog_score_threshold, and bind looks up each child
 * by id. A binding is returned only when all four children are present. getRoot hands back the
 * root so the caller can display it.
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

public final class DialogScoreThresholdBinding implements ViewBinding {
  private final RelativeLayout rootView;

  /**
   * Found by R.id.edtScoreThreshold; bind checks it before the three texts.
   */
  public final EditText edtScoreThreshold;

  public final TextView tvCancel;

  public final TextView tvConfirm;

  public final TextView tvTitle;

  private DialogScoreThresholdBinding(RelativeLayout rootView, EditText edtScoreThreshold,
      TextView tvCancel, TextView tvConfirm, TextView tvTitle) {
    this.rootView = rootView;
    this.edtScoreThreshold = edtScoreThreshold;
    this.tvCancel = tvCancel;
    this.tvConfirm = tvConfirm;
    this.tvTitle = tvTitle;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  public static DialogScoreThresholdBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static DialogScoreThresholdBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // The parent only lends layout params here; attaching is done by the next step, and only when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_score_threshold, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static DialogScoreThresholdBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Four lookups run in order; the first null breaks out with id still holding that view's id,
    // and later views are not checked.
    missingId: {
      id = R.id.edtScoreThreshold;
      EditText edtScoreThreshold = ViewBindings.findChildViewById(rootView, id);
      if (edtScoreThreshold == null) {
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

      return new DialogScoreThresholdBinding((RelativeLayout) rootView, edtScoreThreshold, tvCancel,
          tvConfirm, tvTitle);
    }
    // getResourceName maps the failing id to its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

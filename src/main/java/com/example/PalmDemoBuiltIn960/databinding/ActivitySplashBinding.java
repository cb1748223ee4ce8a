/*
 * Holds typed references to the views of the activity_splash layout, so callers reach them without
 * repeated lookups. inflate builds the view tree from R.layout.activity_splash and passes its root
 * to bind. bind finds each required child by id and fails with the missing view's resource name if
 * any is absent. getRoot returns the top RelativeLayout, which is also the object stored in
 * resV2ActivitySplash2Id1.
 */
package com.example.PalmDemoBuiltIn960.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.PalmDemoBuiltIn960.R;

public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Top of the inflated tree; bind casts it to RelativeLayout, so a root of any other type throws
   * ClassCastException.
   */
  private final RelativeLayout rootView;

  public final ImageView ivPalmScan;

  /**
   * Same object as rootView; bind takes it from the root cast, not from an id lookup.
   */
  public final RelativeLayout resV2ActivitySplash2Id1;

  public final LinearLayout resV2ActivitySplash2Id2;

  public final LinearLayout splashHeader;

  public final FrameLayout splashScan;

  public final View vScanLine;

  private ActivitySplashBinding(RelativeLayout rootView, ImageView ivPalmScan,
      RelativeLayout resV2ActivitySplash2Id1, LinearLayout resV2ActivitySplash2Id2,
      LinearLayout splashHeader, FrameLayout splashScan, View vScanLine) {
    this.rootView = rootView;
    this.ivPalmScan = ivPalmScan;
    this.resV2ActivitySplash2Id1 = resV2ActivitySplash2Id1;
    this.resV2ActivitySplash2Id2 = resV2ActivitySplash2Id2;
    this.splashHeader = splashHeader;
    this.splashScan = splashScan;
    this.vScanLine = vScanLine;
  }

  @Override
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container and is not attached
   * to one.
   */
  public static ActivitySplashBinding inflate(LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  public static ActivitySplashBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the inflater from attaching the root, though a non-null parent still
    // supplies layout params. attachToParent then adds the root by hand, so true needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivitySplashBinding bind(View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    // Each lookup sets id first, so after a break id names the first view that was null. For
    // example, if splash_header is missing, iv_palm_scan and res_v2_activity_splash2_id_2 were
    // already found and the message reports splash_header.
    missingId: {
      id = R.id.iv_palm_scan;
      ImageView ivPalmScan = ViewBindings.findChildViewById(rootView, id);
      if (ivPalmScan == null) {
        break missingId;
      }

      RelativeLayout resV2ActivitySplash2Id1 = (RelativeLayout) rootView;

      id = R.id.res_v2_activity_splash2_id_2;
      LinearLayout resV2ActivitySplash2Id2 = ViewBindings.findChildViewById(rootView, id);
      if (resV2ActivitySplash2Id2 == null) {
        break missingId;
      }

      id = R.id.splash_header;
      LinearLayout splashHeader = ViewBindings.findChildViewById(rootView, id);
      if (splashHeader == null) {
        break missingId;
      }

      id = R.id.splash_scan;
      FrameLayout splashScan = ViewBindings.findChildViewById(rootView, id);
      if (splashScan == null) {
        break missingId;
      }

      id = R.id.v_scan_line;
      View vScanLine = ViewBindings.findChildViewById(rootView, id);
      if (vScanLine == null) {
        break missingId;
      }

      return new ActivitySplashBinding((RelativeLayout) rootView, ivPalmScan,
          resV2ActivitySplash2Id1, resV2ActivitySplash2Id2, splashHeader, splashScan, vScanLine);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

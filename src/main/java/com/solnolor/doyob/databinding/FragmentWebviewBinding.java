/*
 * Wraps the fragment_webview layout, whose ConstraintLayout root holds three required views: a
 * floating action button, a nested ConstraintLayout and a WebView. inflate builds the tree and
 * delegates to bind. bind resolves the three views by id one after another and constructs the
 * binding only when none is missing; otherwise it throws with that view's resource name.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FragmentWebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton captureButtonWb;

  @NonNull
  public final ConstraintLayout containerPreviewWb;

  @NonNull
  public final WebView webvfrag;

  private FragmentWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton captureButtonWb,
      @NonNull ConstraintLayout containerPreviewWb, @NonNull WebView webvfrag) {
    this.rootView = rootView;
    this.captureButtonWb = captureButtonWb;
    this.containerPreviewWb = containerPreviewWb;
    this.webvfrag = webvfrag;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root stays detached until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying parent while passing false lets the inflater apply parent-based layout params
    // without attaching. When attachToParent is true, parent must be non-null because addView is
    // called on it.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.capture_button_wb;
      FloatingActionButton captureButtonWb = ViewBindings.findChildViewById(rootView, id);
      if (captureButtonWb == null) {
        break missingId;
      }

      id = R.id.container_preview_wb;
      // This is a nested ConstraintLayout found by id, separate from the root that is cast in the
      // return statement below.
      ConstraintLayout containerPreviewWb = ViewBindings.findChildViewById(rootView, id);
      if (containerPreviewWb == null) {
        break missingId;
      }

      id = R.id.webvfrag;
      WebView webvfrag = ViewBindings.findChildViewById(rootView, id);
      if (webvfrag == null) {
        break missingId;
      }

      // Runs only when all three children were found. The cast throws ClassCastException if the
      // layout's root is not a ConstraintLayout.
      return new FragmentWebviewBinding((ConstraintLayout) rootView, captureButtonWb,
          containerPreviewWb, webvfrag);
    }
    // id still holds whichever lookup failed first, and getResourceName turns it into a readable
    // name for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

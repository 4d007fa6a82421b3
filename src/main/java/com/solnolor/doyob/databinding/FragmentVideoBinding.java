/*
 * Gives typed access to the four required child views of the fragment_video layout, whose root
 * must be a FrameLayout. Both inflate overloads end in the three-argument one, which inflates the
 * layout and passes its root to bind. bind looks up each child by id in a fixed order and builds
 * the binding only once all four are found. Otherwise it throws, naming the first missing id.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;
import com.solnolor.doyob.utils.AutoFitSurfaceView;

public final class FragmentVideoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton captureButton;

  @NonNull
  public final Chronometer captureTimer;

  @NonNull
  public final View overlay;

  @NonNull
  public final AutoFitSurfaceView viewFinder;

  private FragmentVideoBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton captureButton, @NonNull Chronometer captureTimer,
      @NonNull View overlay, @NonNull AutoFitSurfaceView viewFinder) {
    this.rootView = rootView;
    this.captureButton = captureButton;
    this.captureTimer = captureTimer;
    this.overlay = overlay;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root's layout attributes get no container to build params from, and
    // the caller must add the returned root to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving the inflater the parent, but attach=false, lets it build layout params from that
    // parent while the next step decides whether to add the view. Callers must pass a non-null
    // parent whenever attachToParent is true, because addView is then called on it.
    View root = inflater.inflate(R.layout.fragment_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      id = R.id.capture_button;
      ImageButton captureButton = ViewBindings.findChildViewById(rootView, id);
      if (captureButton == null) {
        break missingId;
      }

      id = R.id.capture_timer;
      Chronometer captureTimer = ViewBindings.findChildViewById(rootView, id);
      if (captureTimer == null) {
        break missingId;
      }

      id = R.id.overlay;
      View overlay = ViewBindings.findChildViewById(rootView, id);
      if (overlay == null) {
        break missingId;
      }

      id = R.id.view_finder;
      AutoFitSurfaceView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // This cast only works when the layout's root is a FrameLayout; any other root type fails
      // here with ClassCastException.
      return new FragmentVideoBinding((FrameLayout) rootView, captureButton, captureTimer, overlay,
          viewFinder);
    }
    // Example: if capture_button is found but capture_timer is not, id still holds
    // R.id.capture_timer, so the message names that resource rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the fragment_videode_camara layout to five typed fields for its required child views,
 * under a ConstraintLayout root. The inflate overloads create the view tree and hand its root to
 * bind. bind checks every child by id before constructing the object, so a binding either holds
 * all five non-null views or is never created. A missing child raises an exception that names its
 * resource id.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

public final class FragmentVideodeCamaraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button aceptavideo;

  @NonNull
  public final ImageButton botonplay;

  @NonNull
  public final EditText comentarioVideo;

  @NonNull
  public final ImageButton imageButton2;

  @NonNull
  public final VideoView videoView;

  private FragmentVideodeCamaraBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button aceptavideo, @NonNull ImageButton botonplay,
      @NonNull EditText comentarioVideo, @NonNull ImageButton imageButton2,
      @NonNull VideoView videoView) {
    this.rootView = rootView;
    this.aceptavideo = aceptavideo;
    this.botonplay = botonplay;
    this.comentarioVideo = comentarioVideo;
    this.imageButton2 = imageButton2;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentVideodeCamaraBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating without a container; the returned root is detached and has no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentVideodeCamaraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to derive layout params here; attaching happens separately below,
    // and it requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_videode_camara, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentVideodeCamaraBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in the order aceptavideo, botonplay, comentario_video, imageButton2, videoView.
    // When several are absent, the error reports the earliest one in that order.
    missingId: {
      id = R.id.aceptavideo;
      Button aceptavideo = ViewBindings.findChildViewById(rootView, id);
      if (aceptavideo == null) {
        break missingId;
      }

      id = R.id.botonplay;
      ImageButton botonplay = ViewBindings.findChildViewById(rootView, id);
      if (botonplay == null) {
        break missingId;
      }

      id = R.id.comentario_video;
      EditText comentarioVideo = ViewBindings.findChildViewById(rootView, id);
      if (comentarioVideo == null) {
        break missingId;
      }

      id = R.id.imageButton2;
      ImageButton imageButton2 = ViewBindings.findChildViewById(rootView, id);
      if (imageButton2 == null) {
        break missingId;
      }

      id = R.id.videoView;
      VideoView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // Reached only after all five lookups return non-null. The cast requires the layout root to
      // be a ConstraintLayout.
      return new FragmentVideodeCamaraBinding((ConstraintLayout) rootView, aceptavideo, botonplay,
          comentarioVideo, imageButton2, videoView);
    }
    // getResourceName expands the stored integer id into the full package:id/entry name, so the
    // message shows which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

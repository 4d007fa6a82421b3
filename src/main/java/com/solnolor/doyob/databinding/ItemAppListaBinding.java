/*
 * Maps the item_app_lista layout, rooted in a LinearLayout, onto typed fields for a CheckBox, an
 * ImageView and two TextViews. inflate creates the views from the layout and passes the root to
 * bind. bind confirms each required child exists by id before building the binding. If any child
 * is absent, the binding is not created, and the exception names the first absent id.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

public final class ItemAppListaBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox chkSeleccion;

  @NonNull
  public final ImageView imgIconoApp;

  @NonNull
  public final TextView txtNombreApp;

  @NonNull
  public final TextView txtPackageApp;

  private ItemAppListaBinding(@NonNull LinearLayout rootView, @NonNull CheckBox chkSeleccion,
      @NonNull ImageView imgIconoApp, @NonNull TextView txtNombreApp,
      @NonNull TextView txtPackageApp) {
    this.rootView = rootView;
    this.chkSeleccion = chkSeleccion;
    this.imgIconoApp = imgIconoApp;
    this.txtNombreApp = txtNombreApp;
    this.txtPackageApp = txtPackageApp;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppListaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the caller is responsible for attaching the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppListaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but with false gives the root layout params suited to that parent
    // without adding it. A true attachToParent then needs a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.item_app_lista, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppListaBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Views are checked in order: chkSeleccion, imgIconoApp, txtNombreApp, txtPackageApp. The
    // first null stops the search, so later ids are never looked up.
    missingId: {
      id = R.id.chkSeleccion;
      CheckBox chkSeleccion = ViewBindings.findChildViewById(rootView, id);
      if (chkSeleccion == null) {
        break missingId;
      }

      id = R.id.imgIconoApp;
      ImageView imgIconoApp = ViewBindings.findChildViewById(rootView, id);
      if (imgIconoApp == null) {
        break missingId;
      }

      id = R.id.txtNombreApp;
      TextView txtNombreApp = ViewBindings.findChildViewById(rootView, id);
      if (txtNombreApp == null) {
        break missingId;
      }

      id = R.id.txtPackageApp;
      TextView txtPackageApp = ViewBindings.findChildViewById(rootView, id);
      if (txtPackageApp == null) {
        break missingId;
      }

      // All four lookups succeeded by this point. The root must be a LinearLayout or this cast
      // throws.
      return new ItemAppListaBinding((LinearLayout) rootView, chkSeleccion, imgIconoApp,
          txtNombreApp, txtPackageApp);
    }
    // Example: if only txtPackageApp is missing, the three earlier lookups pass, id holds
    // R.id.txtPackageApp, and the message names that entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Provides typed handles to the three required child views of the item_directorio layout, under a
 * RelativeLayout root. inflate produces the view tree and hands it to bind. bind looks up each
 * child by id in sequence and returns a binding only when all are present. Otherwise it throws,
 * naming the first id that was not found.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

public final class ItemDirectorioBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView btnBorrarDirectorio;

  @NonNull
  public final ImageView iconoCarpeta;

  @NonNull
  public final TextView tvNombreDirectorio;

  private ItemDirectorioBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView btnBorrarDirectorio, @NonNull ImageView iconoCarpeta,
      @NonNull TextView tvNombreDirectorio) {
    this.rootView = rootView;
    this.btnBorrarDirectorio = btnBorrarDirectorio;
    this.iconoCarpeta = iconoCarpeta;
    this.tvNombreDirectorio = tvNombreDirectorio;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDirectorioBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is involved, so the result is an unattached root without parent-based layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDirectorioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument lets the inflater build matching layout params while attachment is left
    // to the next lines. attachToParent=true requires a non-null parent, since addView is then
    // invoked on it.
    View root = inflater.inflate(R.layout.item_directorio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDirectorioBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // The lookup order is btn_borrar_directorio, then icono_carpeta, then tv_nombre_directorio.
    // Whichever is first absent is the one reported.
    missingId: {
      id = R.id.btn_borrar_directorio;
      ImageView btnBorrarDirectorio = ViewBindings.findChildViewById(rootView, id);
      if (btnBorrarDirectorio == null) {
        break missingId;
      }

      id = R.id.icono_carpeta;
      ImageView iconoCarpeta = ViewBindings.findChildViewById(rootView, id);
      if (iconoCarpeta == null) {
        break missingId;
      }

      id = R.id.tv_nombre_directorio;
      TextView tvNombreDirectorio = ViewBindings.findChildViewById(rootView, id);
      if (tvNombreDirectorio == null) {
        break missingId;
      }

      // Built only after all three views resolve. The cast requires the layout root to be a
      // RelativeLayout and fails with ClassCastException otherwise.
      return new ItemDirectorioBinding((RelativeLayout) rootView, btnBorrarDirectorio, iconoCarpeta,
          tvNombreDirectorio);
    }
    // Converts the failing integer id into its resource name so the thrown message identifies the
    // view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

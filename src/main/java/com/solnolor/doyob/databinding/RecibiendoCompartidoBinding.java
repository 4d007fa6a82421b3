/*
 * Binds the recibiendo_compartido layout, whose ConstraintLayout root contains five required
 * views: an image, a button, two text inputs and a text label. The inflate methods build the tree
 * and call bind. bind resolves every child by id in a fixed sequence and only then constructs the
 * binding, so each public field is non-null. A missing child ends the lookup at once, and an
 * exception naming that child's id is thrown.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

public final class RecibiendoCompartidoBinding implements ViewBinding {
  /**
   * Root of the inflated tree, exposed through getRoot as a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imagencompartida;

  @NonNull
  public final Button rcAceptar;

  @NonNull
  public final EditText rcModulo;

  @NonNull
  public final EditText rcUrl;

  @NonNull
  public final TextView textoAdvertencia;

  private RecibiendoCompartidoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imagencompartida, @NonNull Button rcAceptar, @NonNull EditText rcModulo,
      @NonNull EditText rcUrl, @NonNull TextView textoAdvertencia) {
    this.rootView = rootView;
    this.imagencompartida = imagencompartida;
    this.rcAceptar = rcAceptar;
    this.rcModulo = rcModulo;
    this.rcUrl = rcUrl;
    this.textoAdvertencia = textoAdvertencia;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecibiendoCompartidoBinding inflate(@NonNull LayoutInflater inflater) {
    // Parentless shortcut: the root comes back detached, and the caller adds it to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecibiendoCompartidoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with parent but false applies that parent's layout params while deferring
    // attachment. If attachToParent is true, parent must not be null, because addView is called on
    // it.
    View root = inflater.inflate(R.layout.recibiendo_compartido, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecibiendoCompartidoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Checks run in the order imagencompartida, rc_aceptar, rc_modulo, rc_url, texto_advertencia.
    // Any views after the first missing one are never looked up.
    missingId: {
      id = R.id.imagencompartida;
      ImageView imagencompartida = ViewBindings.findChildViewById(rootView, id);
      if (imagencompartida == null) {
        break missingId;
      }

      id = R.id.rc_aceptar;
      Button rcAceptar = ViewBindings.findChildViewById(rootView, id);
      if (rcAceptar == null) {
        break missingId;
      }

      id = R.id.rc_modulo;
      EditText rcModulo = ViewBindings.findChildViewById(rootView, id);
      if (rcModulo == null) {
        break missingId;
      }

      id = R.id.rc_url;
      EditText rcUrl = ViewBindings.findChildViewById(rootView, id);
      if (rcUrl == null) {
        break missingId;
      }

      id = R.id.texto_advertencia;
      TextView textoAdvertencia = ViewBindings.findChildViewById(rootView, id);
      if (textoAdvertencia == null) {
        break missingId;
      }

      // Reached only when all five views exist. The layout root must be a ConstraintLayout for
      // this cast to succeed.
      return new RecibiendoCompartidoBinding((ConstraintLayout) rootView, imagencompartida,
          rcAceptar, rcModulo, rcUrl, textoAdvertencia);
    }
    // Example: if rc_modulo is absent, id holds R.id.rc_modulo when the loop of checks breaks, and
    // getResourceName gives its full name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

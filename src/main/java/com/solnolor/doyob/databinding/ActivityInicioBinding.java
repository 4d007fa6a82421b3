/*
 * Binds the views of the activity_inicio layout to typed, non-null fields under a ConstraintLayout
 * root. These include an app bar, a tab bar, three fragment containers, several image views and a
 * title text. inflate builds the tree and passes the root to bind, which looks up the child ids in
 * a fixed order and builds the binding only when all are present. The root view is exposed twice,
 * through getRoot and through the coordinatorLayout2 field, and both refer to the same object.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

public final class ActivityInicioBinding implements ViewBinding {
  /**
   * Root of the tree returned by getRoot; it is the same object as coordinatorLayout2, so changes
   * through either field affect the one view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppBarLayout barradetitulodeapp;

  @NonNull
  public final TabLayout barratab;

  @NonNull
  public final ImageView botonDeTitulo;

  @NonNull
  public final ImageView btnMenuOpciones;

  /**
   * Holds the root itself rather than a child, because the layout's top element carries this id;
   * bind fills it with a cast instead of a lookup.
   */
  @NonNull
  public final ConstraintLayout coordinatorLayout2;

  /**
   * The three FragmentContainerView fields give fragment hosts by reference; each must be a
   * descendant of the root for bind to find it.
   */
  @NonNull
  public final FragmentContainerView fragmentContainerExternas;

  @NonNull
  public final FragmentContainerView fragmentContainerInternas;

  @NonNull
  public final FragmentContainerView fragmentParaGadget;

  @NonNull
  public final ImageView iconoCaptura;

  @NonNull
  public final ImageView iconoProgramador;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final TextView title;

  /**
   * Private, so bind is the only caller; it passes the root twice, once as rootView and once as
   * coordinatorLayout2.
   */
  private ActivityInicioBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppBarLayout barradetitulodeapp, @NonNull TabLayout barratab,
      @NonNull ImageView botonDeTitulo, @NonNull ImageView btnMenuOpciones,
      @NonNull ConstraintLayout coordinatorLayout2,
      @NonNull FragmentContainerView fragmentContainerExternas,
      @NonNull FragmentContainerView fragmentContainerInternas,
      @NonNull FragmentContainerView fragmentParaGadget, @NonNull ImageView iconoCaptura,
      @NonNull ImageView iconoProgramador, @NonNull ImageView imageView3, @NonNull TextView title) {
    this.rootView = rootView;
    this.barradetitulodeapp = barradetitulodeapp;
    this.barratab = barratab;
    this.botonDeTitulo = botonDeTitulo;
    this.btnMenuOpciones = btnMenuOpciones;
    this.coordinatorLayout2 = coordinatorLayout2;
    this.fragmentContainerExternas = fragmentContainerExternas;
    this.fragmentContainerInternas = fragmentContainerInternas;
    this.fragmentParaGadget = fragmentParaGadget;
    this.iconoCaptura = iconoCaptura;
    this.iconoProgramador = iconoProgramador;
    this.imageView3 = imageView3;
    this.title = title;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInicioBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching; the caller installs getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInicioBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params during inflation; when attachToParent is true it must be
    // non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_inicio, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up eleven child ids in order and takes the twelfth view, coordinatorLayout2, from the
   * root; the first id not found ends the walk with an exception naming it.
   */
  @NonNull
  public static ActivityInicioBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any step skips the return and reaches the throw, with id holding the id that
    // failed.
    missingId: {
      id = R.id.barradetitulodeapp;
      AppBarLayout barradetitulodeapp = ViewBindings.findChildViewById(rootView, id);
      if (barradetitulodeapp == null) {
        break missingId;
      }

      id = R.id.barratab;
      TabLayout barratab = ViewBindings.findChildViewById(rootView, id);
      if (barratab == null) {
        break missingId;
      }

      id = R.id.boton_de_titulo;
      ImageView botonDeTitulo = ViewBindings.findChildViewById(rootView, id);
      if (botonDeTitulo == null) {
        break missingId;
      }

      id = R.id.btn_menu_opciones;
      ImageView btnMenuOpciones = ViewBindings.findChildViewById(rootView, id);
      if (btnMenuOpciones == null) {
        break missingId;
      }

      // No lookup here, because findChildViewById searches only below rootView and could never
      // return the root. This cast runs after the first four lookups, so a root of the wrong class
      // throws ClassCastException here, unless one of those four ids was already missing.
      ConstraintLayout coordinatorLayout2 = (ConstraintLayout) rootView;

      id = R.id.fragmentContainerExternas;
      FragmentContainerView fragmentContainerExternas = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerExternas == null) {
        break missingId;
      }

      id = R.id.fragmentContainerInternas;
      FragmentContainerView fragmentContainerInternas = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainerInternas == null) {
        break missingId;
      }

      id = R.id.fragmentParaGadget;
      FragmentContainerView fragmentParaGadget = ViewBindings.findChildViewById(rootView, id);
      if (fragmentParaGadget == null) {
        break missingId;
      }

      id = R.id.icono_captura;
      ImageView iconoCaptura = ViewBindings.findChildViewById(rootView, id);
      if (iconoCaptura == null) {
        break missingId;
      }

      id = R.id.icono_programador;
      ImageView iconoProgramador = ViewBindings.findChildViewById(rootView, id);
      if (iconoProgramador == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Casts rootView once more for the root field; it always succeeds here, since the same cast
      // already passed at the coordinatorLayout2 step.
      return new ActivityInicioBinding((ConstraintLayout) rootView, barradetitulodeapp, barratab,
          botonDeTitulo, btnMenuOpciones, coordinatorLayout2, fragmentContainerExternas,
          fragmentContainerInternas, fragmentParaGadget, iconoCaptura, iconoProgramador, imageView3,
          title);
    }
    // Turns the failing id into its full package:type/entry name; a missing barratab, for example,
    // gives a message ending in com.solnolor.doyob:id/barratab.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

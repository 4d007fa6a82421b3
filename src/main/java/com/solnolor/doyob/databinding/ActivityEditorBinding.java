/*
 * Binds the 24 views of the activity_editor layout to typed, non-null fields under a
 * CoordinatorLayout root. These are thirteen buttons, a CodeView, two text inputs, four floating
 * action buttons, two LinearLayout containers, a NestedScrollView and a file-name TextView.
 * inflate builds the tree and hands its root to bind, which looks up every id below the root in a
 * fixed order. The private constructor runs only once all 24 are found. A missing or mistyped view
 * stops bind with an exception, so a returned binding never holds a null field.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.amrdeveloper.codeview.CodeView;
import com.solnolor.doyob.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class ActivityEditorBinding implements ViewBinding {
  /**
   * Root of the tree, returned by getRoot; bind casts it to CoordinatorLayout, so the layout's top
   * element must be that class or a subclass.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final Button btnAutoScroll;

  @NonNull
  public final Button btnCloseFind;

  @NonNull
  public final Button btnFind;

  @NonNull
  public final Button btnFindNext;

  @NonNull
  public final Button btnFindPrev;

  @NonNull
  public final Button btnKeyboardToggle;

  @NonNull
  public final Button btnLineEnd;

  @NonNull
  public final Button btnLineStart;

  @NonNull
  public final Button btnReplaceAll;

  @NonNull
  public final Button btnReplaceCurrent;

  @NonNull
  public final Button btnRun;

  @NonNull
  public final Button btnTab;

  @NonNull
  public final Button btnUnindent;

  /**
   * Typed as the CodeView class from the codeview library, so the view carrying this id must be
   * that class or a subclass, or bind fails on the cast.
   */
  @NonNull
  public final CodeView codeView;

  @NonNull
  public final EditText etFindTerm;

  @NonNull
  public final EditText etReplaceTerm;

  /**
   * The four floating action buttons are Material components; like every field here, each is set
   * once in the constructor and holds the same view for the life of the binding.
   */
  @NonNull
  public final FloatingActionButton fabDocEnd;

  @NonNull
  public final FloatingActionButton fabDocStart;

  @NonNull
  public final FloatingActionButton fabPageDown;

  @NonNull
  public final FloatingActionButton fabPageUp;

  /**
   * Bound as a whole container, so this id must sit on a LinearLayout itself and not on one of the
   * widgets inside it; toolbarButtons below follows the same rule.
   */
  @NonNull
  public final LinearLayout findReplaceBar;

  /**
   * Bound by id like the others, so it must be a descendant of the root and not the root itself.
   */
  @NonNull
  public final NestedScrollView nestedScrollView;

  @NonNull
  public final TextView textFileName;

  @NonNull
  public final LinearLayout toolbarButtons;

  /**
   * Private, so bind is the only caller, and it passes only values it has already checked for
   * null. The order of the parameters matches the argument list in bind; swapping two parameters
   * of the same type, such as two Buttons, would still compile but bind the wrong widget.
   */
  private ActivityEditorBinding(@NonNull CoordinatorLayout rootView, @NonNull Button btnAutoScroll,
      @NonNull Button btnCloseFind, @NonNull Button btnFind, @NonNull Button btnFindNext,
      @NonNull Button btnFindPrev, @NonNull Button btnKeyboardToggle, @NonNull Button btnLineEnd,
      @NonNull Button btnLineStart, @NonNull Button btnReplaceAll,
      @NonNull Button btnReplaceCurrent, @NonNull Button btnRun, @NonNull Button btnTab,
      @NonNull Button btnUnindent, @NonNull CodeView codeView, @NonNull EditText etFindTerm,
      @NonNull EditText etReplaceTerm, @NonNull FloatingActionButton fabDocEnd,
      @NonNull FloatingActionButton fabDocStart, @NonNull FloatingActionButton fabPageDown,
      @NonNull FloatingActionButton fabPageUp, @NonNull LinearLayout findReplaceBar,
      @NonNull NestedScrollView nestedScrollView, @NonNull TextView textFileName,
      @NonNull LinearLayout toolbarButtons) {
    this.rootView = rootView;
    this.btnAutoScroll = btnAutoScroll;
    this.btnCloseFind = btnCloseFind;
    this.btnFind = btnFind;
    this.btnFindNext = btnFindNext;
    this.btnFindPrev = btnFindPrev;
    this.btnKeyboardToggle = btnKeyboardToggle;
    this.btnLineEnd = btnLineEnd;
    this.btnLineStart = btnLineStart;
    this.btnReplaceAll = btnReplaceAll;
    this.btnReplaceCurrent = btnReplaceCurrent;
    this.btnRun = btnRun;
    this.btnTab = btnTab;
    this.btnUnindent = btnUnindent;
    this.codeView = codeView;
    this.etFindTerm = etFindTerm;
    this.etReplaceTerm = etReplaceTerm;
    this.fabDocEnd = fabDocEnd;
    this.fabDocStart = fabDocStart;
    this.fabPageDown = fabPageDown;
    this.fabPageUp = fabPageUp;
    this.findReplaceBar = findReplaceBar;
    this.nestedScrollView = nestedScrollView;
    this.textFileName = textFileName;
    this.toolbarButtons = toolbarButtons;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller installs getRoot() itself, for example
   * through setContentView.
   */
  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEditorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if given, only supplies layout params here; attachment happens below. With
    // attachToParent true, parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_editor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Walks 24 ids from btn_auto_scroll to toolbar_buttons, each with the same find, null-check and
   * break step. Adding a view to the layout adds one more such step and one more constructor
   * argument.
   */
  @NonNull
  public static ActivityEditorBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A break from any step lands after this block with id set to the view that was not found, so
    // the throw below reports the first absent view in this order.
    missingId: {
      id = R.id.btn_auto_scroll;
      Button btnAutoScroll = ViewBindings.findChildViewById(rootView, id);
      if (btnAutoScroll == null) {
        break missingId;
      }

      id = R.id.btn_close_find;
      Button btnCloseFind = ViewBindings.findChildViewById(rootView, id);
      if (btnCloseFind == null) {
        break missingId;
      }

      id = R.id.btn_find;
      Button btnFind = ViewBindings.findChildViewById(rootView, id);
      if (btnFind == null) {
        break missingId;
      }

      id = R.id.btn_find_next;
      Button btnFindNext = ViewBindings.findChildViewById(rootView, id);
      if (btnFindNext == null) {
        break missingId;
      }

      id = R.id.btn_find_prev;
      Button btnFindPrev = ViewBindings.findChildViewById(rootView, id);
      if (btnFindPrev == null) {
        break missingId;
      }

      id = R.id.btn_keyboard_toggle;
      Button btnKeyboardToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnKeyboardToggle == null) {
        break missingId;
      }

      id = R.id.btn_line_end;
      Button btnLineEnd = ViewBindings.findChildViewById(rootView, id);
      if (btnLineEnd == null) {
        break missingId;
      }

      id = R.id.btn_line_start;
      Button btnLineStart = ViewBindings.findChildViewById(rootView, id);
      if (btnLineStart == null) {
        break missingId;
      }

      id = R.id.btn_replace_all;
      Button btnReplaceAll = ViewBindings.findChildViewById(rootView, id);
      if (btnReplaceAll == null) {
        break missingId;
      }

      id = R.id.btn_replace_current;
      Button btnReplaceCurrent = ViewBindings.findChildViewById(rootView, id);
      if (btnReplaceCurrent == null) {
        break missingId;
      }

      id = R.id.btn_run;
      Button btnRun = ViewBindings.findChildViewById(rootView, id);
      if (btnRun == null) {
        break missingId;
      }

      id = R.id.btn_tab;
      Button btnTab = ViewBindings.findChildViewById(rootView, id);
      if (btnTab == null) {
        break missingId;
      }

      id = R.id.btn_unindent;
      Button btnUnindent = ViewBindings.findChildViewById(rootView, id);
      if (btnUnindent == null) {
        break missingId;
      }

      id = R.id.codeView;
      // The generic lookup casts to CodeView at this assignment; a plain EditText under this id
      // would throw ClassCastException here rather than return null.
      CodeView codeView = ViewBindings.findChildViewById(rootView, id);
      if (codeView == null) {
        break missingId;
      }

      id = R.id.et_find_term;
      EditText etFindTerm = ViewBindings.findChildViewById(rootView, id);
      if (etFindTerm == null) {
        break missingId;
      }

      id = R.id.et_replace_term;
      EditText etReplaceTerm = ViewBindings.findChildViewById(rootView, id);
      if (etReplaceTerm == null) {
        break missingId;
      }

      id = R.id.fab_doc_end;
      FloatingActionButton fabDocEnd = ViewBindings.findChildViewById(rootView, id);
      if (fabDocEnd == null) {
        break missingId;
      }

      id = R.id.fab_doc_start;
      FloatingActionButton fabDocStart = ViewBindings.findChildViewById(rootView, id);
      if (fabDocStart == null) {
        break missingId;
      }

      id = R.id.fab_page_down;
      FloatingActionButton fabPageDown = ViewBindings.findChildViewById(rootView, id);
      if (fabPageDown == null) {
        break missingId;
      }

      id = R.id.fab_page_up;
      FloatingActionButton fabPageUp = ViewBindings.findChildViewById(rootView, id);
      if (fabPageUp == null) {
        break missingId;
      }

      id = R.id.find_replace_bar;
      LinearLayout findReplaceBar = ViewBindings.findChildViewById(rootView, id);
      if (findReplaceBar == null) {
        break missingId;
      }

      id = R.id.nested_scroll_view;
      NestedScrollView nestedScrollView = ViewBindings.findChildViewById(rootView, id);
      if (nestedScrollView == null) {
        break missingId;
      }

      id = R.id.text_file_name;
      TextView textFileName = ViewBindings.findChildViewById(rootView, id);
      if (textFileName == null) {
        break missingId;
      }

      id = R.id.toolbar_buttons;
      LinearLayout toolbarButtons = ViewBindings.findChildViewById(rootView, id);
      if (toolbarButtons == null) {
        break missingId;
      }

      // The root is cast only at this point, after all 24 lookups; a wrong root type therefore
      // shows up only once every child has been found.
      return new ActivityEditorBinding((CoordinatorLayout) rootView, btnAutoScroll, btnCloseFind,
          btnFind, btnFindNext, btnFindPrev, btnKeyboardToggle, btnLineEnd, btnLineStart,
          btnReplaceAll, btnReplaceCurrent, btnRun, btnTab, btnUnindent, codeView, etFindTerm,
          etReplaceTerm, fabDocEnd, fabDocStart, fabPageDown, fabPageUp, findReplaceBar,
          nestedScrollView, textFileName, toolbarButtons);
    }
    // getResourceName turns the failing id into package:type/entry. For example, a missing
    // fab_page_up yields a message ending in com.solnolor.doyob:id/fab_page_up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

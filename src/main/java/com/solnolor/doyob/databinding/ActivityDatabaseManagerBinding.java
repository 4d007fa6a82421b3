/*
 * Binds the views of the activity_database_manager layout to typed, non-null fields, so callers
 * can reach each widget without their own lookups. An instance comes from inflate, which builds
 * the view tree and passes its root to bind, or from calling bind directly on a tree that is
 * already inflated. bind looks up each child id in turn, and the private constructor runs only
 * after every lookup has succeeded. So each public field refers to a view of that one tree, and a
 * tree lacking any id makes bind throw instead of returning a partial binding.
 */
package com.solnolor.doyob.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.solnolor.doyob.R;

public final class ActivityDatabaseManagerBinding implements ViewBinding {
  /**
   * Root of the bound tree, kept private and exposed only through getRoot; it is a LinearLayout
   * because bind casts the root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAddRecord;

  @NonNull
  public final Button btnAddTable;

  @NonNull
  public final Button btnAlterTable;

  @NonNull
  public final Button btnRunQuery;

  @NonNull
  public final Button btnSelectProject;

  @NonNull
  public final EditText editTextQuery;

  @NonNull
  public final EditText etEncryptionPassword;

  @NonNull
  public final Spinner spinnerTables;

  @NonNull
  public final TableLayout tableLayoutData;

  @NonNull
  public final TextView tvActiveDatabase;

  @NonNull
  public final TextView tvLabelEncryptionPassword;

  /**
   * Private, so bind is the only path to an instance, and bind has already checked every argument
   * for null before calling here.
   */
  private ActivityDatabaseManagerBinding(@NonNull LinearLayout rootView, @NonNull Button btnAddRecord,
      @NonNull Button btnAddTable, @NonNull Button btnAlterTable, @NonNull Button btnRunQuery,
      @NonNull Button btnSelectProject, @NonNull EditText editTextQuery,
      @NonNull EditText etEncryptionPassword, @NonNull Spinner spinnerTables,
      @NonNull TableLayout tableLayoutData, @NonNull TextView tvActiveDatabase,
      @NonNull TextView tvLabelEncryptionPassword) {
    this.rootView = rootView;
    this.btnAddRecord = btnAddRecord;
    this.btnAddTable = btnAddTable;
    this.btnAlterTable = btnAlterTable;
    this.btnRunQuery = btnRunQuery;
    this.btnSelectProject = btnSelectProject;
    this.editTextQuery = editTextQuery;
    this.etEncryptionPassword = etEncryptionPassword;
    this.spinnerTables = spinnerTables;
    this.tableLayoutData = tableLayoutData;
    this.tvActiveDatabase = tvActiveDatabase;
    this.tvLabelEncryptionPassword = tvLabelEncryptionPassword;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the XML root's layout_ attributes get no container to build layout
   * params from, and the caller attaches getRoot() itself, for example through setContentView.
   */
  @NonNull
  public static ActivityDatabaseManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDatabaseManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while attachToRoot is false lets the inflater build layout params that suit
    // parent without adding the view; the add is done by hand below. When attachToParent is true,
    // parent must be non-null, or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_database_manager, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookup searches only the descendants of rootView, so rootView itself is never one of the
   * ids checked; it is cast to LinearLayout at the return and throws ClassCastException if the
   * root is another type.
   */
  @NonNull
  public static ActivityDatabaseManagerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any break leaves this block with id still holding the id that just failed, skips the return,
    // and falls through to the throw. Because the ids are tried in a fixed order, the error names
    // only the first missing one.
    missingId: {
      id = R.id.btn_add_record;
      // The generic result is cast to the variable's type, so a view found under this id but of
      // another class fails here with ClassCastException rather than coming back as null.
      Button btnAddRecord = ViewBindings.findChildViewById(rootView, id);
      if (btnAddRecord == null) {
        break missingId;
      }

      id = R.id.btn_add_table;
      Button btnAddTable = ViewBindings.findChildViewById(rootView, id);
      if (btnAddTable == null) {
        break missingId;
      }

      id = R.id.btn_alter_table;
      Button btnAlterTable = ViewBindings.findChildViewById(rootView, id);
      if (btnAlterTable == null) {
        break missingId;
      }

      id = R.id.btn_run_query;
      Button btnRunQuery = ViewBindings.findChildViewById(rootView, id);
      if (btnRunQuery == null) {
        break missingId;
      }

      id = R.id.btn_select_project;
      Button btnSelectProject = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectProject == null) {
        break missingId;
      }

      id = R.id.edit_text_query;
      EditText editTextQuery = ViewBindings.findChildViewById(rootView, id);
      if (editTextQuery == null) {
        break missingId;
      }

      id = R.id.et_encryption_password;
      EditText etEncryptionPassword = ViewBindings.findChildViewById(rootView, id);
      if (etEncryptionPassword == null) {
        break missingId;
      }

      id = R.id.spinner_tables;
      Spinner spinnerTables = ViewBindings.findChildViewById(rootView, id);
      if (spinnerTables == null) {
        break missingId;
      }

      id = R.id.table_layout_data;
      TableLayout tableLayoutData = ViewBindings.findChildViewById(rootView, id);
      if (tableLayoutData == null) {
        break missingId;
      }

      id = R.id.tv_active_database;
      TextView tvActiveDatabase = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveDatabase == null) {
        break missingId;
      }

      id = R.id.tv_label_encryption_password;
      TextView tvLabelEncryptionPassword = ViewBindings.findChildViewById(rootView, id);
      if (tvLabelEncryptionPassword == null) {
        break missingId;
      }

      return new ActivityDatabaseManagerBinding((LinearLayout) rootView, btnAddRecord, btnAddTable,
          btnAlterTable, btnRunQuery, btnSelectProject, editTextQuery, etEncryptionPassword,
          spinnerTables, tableLayoutData, tvActiveDatabase, tvLabelEncryptionPassword);
    }
    // getResourceName gives the full package:type/entry form. For example, if btn_add_table is
    // absent, id holds R.id.btn_add_table when the block is left, and the message ends in
    // com.solnolor.doyob:id/btn_add_table.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds the views of the journal activity layout: date, filter and update buttons, the journal
 * RecyclerView, a no-data text, a progress bar and the included app bar. bind resolves each by id
 * in a fixed order and stops at the first one missing, naming it in a NullPointerException. The
 * include is wrapped in its own AppBarBinding, so the app bar's views are reached through include
 * rather than through fields of this class.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;

/**
 * Binds journal_activity_layout. The app bar is an include with its own binding.
 */
public final class JournalActivityLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button dateButton;

  @NonNull
  public final ImageButton filterButton;

  /**
   * A binding object rather than a view, made by AppBarBinding.bind from the child with id
   * include.
   */
  @NonNull
  public final AppBarBinding include;

  @NonNull
  public final RecyclerView journalRv;

  @NonNull
  public final TextView nodataText;

  /**
   * The id progress is looked up only below this root, so another layout reusing the same id name
   * does not interfere.
   */
  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageButton updateButton;

  private JournalActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull Button dateButton, @NonNull ImageButton filterButton,
      @NonNull AppBarBinding include, @NonNull RecyclerView journalRv,
      @NonNull TextView nodataText, @NonNull ProgressBar progress,
      @NonNull ImageButton updateButton) {
    this.rootView = rootView;
    this.dateButton = dateButton;
    this.filterButton = filterButton;
    this.include = include;
    this.journalRv = journalRv;
    this.nodataText = nodataText;
    this.progress = progress;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static JournalActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static JournalActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.journal_activity_layout, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException;
    // the one-argument inflate passes null and false, so it never attaches.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static JournalActivityLayoutBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id in id; a null result breaks out of this block with id still
    // naming that view, so a missing filter_button leaves R.id.filter_button for the error below.
    missingId: {
      id = R.id.date_button;
      Button dateButton = ViewBindings.findChildViewById(rootView, id);
      if (dateButton == null) {
        break missingId;
      }

      id = R.id.filter_button;
      ImageButton filterButton = ViewBindings.findChildViewById(rootView, id);
      if (filterButton == null) {
        break missingId;
      }

      id = R.id.include;
      View include = ViewBindings.findChildViewById(rootView, id);
      if (include == null) {
        break missingId;
      }
      // Runs only once the include view was found; AppBarBinding.bind gets that view as its root.
      AppBarBinding binding_include = AppBarBinding.bind(include);

      id = R.id.journal_rv;
      RecyclerView journalRv = ViewBindings.findChildViewById(rootView, id);
      if (journalRv == null) {
        break missingId;
      }

      id = R.id.nodata_text;
      TextView nodataText = ViewBindings.findChildViewById(rootView, id);
      if (nodataText == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.update_button;
      ImageButton updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      return new JournalActivityLayoutBinding((RelativeLayout) rootView, dateButton, filterButton,
          binding_include, journalRv, nodataText, progress, updateButton);
    }
    // getResourceName turns the id into a name of the form package:id/entry, so the message names
    // the view rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

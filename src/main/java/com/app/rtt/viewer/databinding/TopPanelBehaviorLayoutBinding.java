/*
 * Gives typed access to the top_panel_behavior_layout views: a card-rooted panel with a drag
 * handle, a pager, a grid list, a parameters button and account-balance controls. inflate creates
 * the tree and calls bind. bind resolves ten children by id in a fixed order, then casts the root
 * for topPanelSheet, then calls the private constructor. If any child is missing, bind throws
 * naming the first one absent, and no binding is returned.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.app.rtt.viewer.R;
import com.google.android.material.bottomsheet.BottomSheetDragHandleView;
import com.google.android.material.card.MaterialCardView;

public final class TopPanelBehaviorLayoutBinding implements ViewBinding {
  /**
   * The MaterialCardView root; bind also stores this same object in topPanelSheet.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button accountBalanceAddButton;

  @NonNull
  public final TextView accountBalanceInfoText;

  /**
   * A nested MaterialCardView found by id, distinct from the MaterialCardView root.
   */
  @NonNull
  public final MaterialCardView accountBalanceLayout;

  /**
   * A separate view from accountBalanceLayout, with its own id and a different class.
   */
  @NonNull
  public final ConstraintLayout accountBalanceLayout2;

  @NonNull
  public final ConstraintLayout cardsLayout;

  @NonNull
  public final MaterialCardView fullParamCard;

  @NonNull
  public final BottomSheetDragHandleView header;

  /**
   * Bound as ViewPager2, so the layout must declare that class for this id; any other class fails
   * the implicit cast in bind.
   */
  @NonNull
  public final ViewPager2 itemViewpager;

  @NonNull
  public final RecyclerView recyclerGrid;

  @NonNull
  public final Button topItemParams;

  /**
   * Holds the root itself, cast in bind, not a child view.
   */
  @NonNull
  public final MaterialCardView topPanelSheet;

  /**
   * Private, so every instance comes from bind with all eleven views already checked.
   */
  private TopPanelBehaviorLayoutBinding(@NonNull MaterialCardView rootView,
      @NonNull Button accountBalanceAddButton, @NonNull TextView accountBalanceInfoText,
      @NonNull MaterialCardView accountBalanceLayout,
      @NonNull ConstraintLayout accountBalanceLayout2, @NonNull ConstraintLayout cardsLayout,
      @NonNull MaterialCardView fullParamCard, @NonNull BottomSheetDragHandleView header,
      @NonNull ViewPager2 itemViewpager, @NonNull RecyclerView recyclerGrid,
      @NonNull Button topItemParams, @NonNull MaterialCardView topPanelSheet) {
    this.rootView = rootView;
    this.accountBalanceAddButton = accountBalanceAddButton;
    this.accountBalanceInfoText = accountBalanceInfoText;
    this.accountBalanceLayout = accountBalanceLayout;
    this.accountBalanceLayout2 = accountBalanceLayout2;
    this.cardsLayout = cardsLayout;
    this.fullParamCard = fullParamCard;
    this.header = header;
    this.itemViewpager = itemViewpager;
    this.recyclerGrid = recyclerGrid;
    this.topItemParams = topItemParams;
    this.topPanelSheet = topPanelSheet;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static TopPanelBehaviorLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopPanelBehaviorLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater size the root for it, but the root is attached only
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.top_panel_behavior_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopPanelBehaviorLayoutBinding bind(@NonNull View rootView) {
    // Reassigned before every lookup, so after a break it identifies the missing view for the
    // message below.
    int id;
    missingId: {
      id = R.id.account_balance_add_button;
      Button accountBalanceAddButton = ViewBindings.findChildViewById(rootView, id);
      if (accountBalanceAddButton == null) {
        break missingId;
      }

      id = R.id.account_balance_info_text;
      TextView accountBalanceInfoText = ViewBindings.findChildViewById(rootView, id);
      if (accountBalanceInfoText == null) {
        break missingId;
      }

      id = R.id.account_balance_layout;
      MaterialCardView accountBalanceLayout = ViewBindings.findChildViewById(rootView, id);
      if (accountBalanceLayout == null) {
        break missingId;
      }

      id = R.id.account_balance_layout2;
      ConstraintLayout accountBalanceLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (accountBalanceLayout2 == null) {
        break missingId;
      }

      id = R.id.cards_layout;
      ConstraintLayout cardsLayout = ViewBindings.findChildViewById(rootView, id);
      if (cardsLayout == null) {
        break missingId;
      }

      id = R.id.full_param_card;
      MaterialCardView fullParamCard = ViewBindings.findChildViewById(rootView, id);
      if (fullParamCard == null) {
        break missingId;
      }

      id = R.id.header;
      BottomSheetDragHandleView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.item_viewpager;
      ViewPager2 itemViewpager = ViewBindings.findChildViewById(rootView, id);
      if (itemViewpager == null) {
        break missingId;
      }

      // Uses R.id.recyclerGrid exactly as declared, so renaming that id in the layout requires
      // changing this reference.
      id = R.id.recyclerGrid;
      RecyclerView recyclerGrid = ViewBindings.findChildViewById(rootView, id);
      if (recyclerGrid == null) {
        break missingId;
      }

      id = R.id.top_item_params;
      Button topItemParams = ViewBindings.findChildViewById(rootView, id);
      if (topItemParams == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a root of the wrong class is only detected once every
      // child has been found.
      MaterialCardView topPanelSheet = (MaterialCardView) rootView;

      return new TopPanelBehaviorLayoutBinding((MaterialCardView) rootView, accountBalanceAddButton,
          accountBalanceInfoText, accountBalanceLayout, accountBalanceLayout2, cardsLayout,
          fullParamCard, header, itemViewpager, recyclerGrid, topItemParams, topPanelSheet);
    }
    // Only one id is reported per call; when several views are missing, fixing the first reveals
    // the next on the following bind.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Wraps the payment screen layout so callers reach its views through typed fields instead of
 * repeated id lookups. Both inflate overloads create the view tree from
 * R.layout.payment_activity_layout and hand it to bind. bind resolves every required child id in a
 * fixed order, then either returns a complete binding or throws naming the first absent id. bind
 * can also be called directly on a tree inflated elsewhere, as long as its root is a
 * RelativeLayout. All fields are final and set once in the private constructor.
 */
package com.app.rtt.viewer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.app.rtt.viewer.R;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class PaymentActivityLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated tree and what getRoot returns; bind stores this same object again in
   * paymentActivityLayoutRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView balanceLabel;

  @NonNull
  public final TextView balanceText;

  @NonNull
  public final Button buyButton;

  @NonNull
  public final ImageView calcButton;

  @NonNull
  public final MaterialCardView headerCard;

  @NonNull
  public final TextView nodataText;

  /**
   * Not looked up by id: bind assigns it by casting the root, so it always refers to the same view
   * as rootView.
   */
  @NonNull
  public final RelativeLayout paymentActivityLayoutRoot;

  @NonNull
  public final MaterialCardView paymentCard;

  @NonNull
  public final LinearLayout paymentFragment;

  @NonNull
  public final TextView paymentLabel;

  @NonNull
  public final MaterialCardView priceCard;

  @NonNull
  public final TextInputEditText priceEdit;

  @NonNull
  public final TextInputLayout priceLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final NestedScrollView scroll;

  @NonNull
  public final MaterialCardView sertCard;

  @NonNull
  public final TextInputEditText sertEdit;

  @NonNull
  public final TextInputLayout sertLayout;

  @NonNull
  public final TextView tarifLabel;

  @NonNull
  public final TextView tarifText;

  /**
   * Private so that bind is the only way to create an instance; it receives views already checked
   * for null and only stores them.
   */
  private PaymentActivityLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView balanceLabel, @NonNull TextView balanceText, @NonNull Button buyButton,
      @NonNull ImageView calcButton, @NonNull MaterialCardView headerCard,
      @NonNull TextView nodataText, @NonNull RelativeLayout paymentActivityLayoutRoot,
      @NonNull MaterialCardView paymentCard, @NonNull LinearLayout paymentFragment,
      @NonNull TextView paymentLabel, @NonNull MaterialCardView priceCard,
      @NonNull TextInputEditText priceEdit, @NonNull TextInputLayout priceLayout,
      @NonNull ProgressBar progress, @NonNull NestedScrollView scroll,
      @NonNull MaterialCardView sertCard, @NonNull TextInputEditText sertEdit,
      @NonNull TextInputLayout sertLayout, @NonNull TextView tarifLabel,
      @NonNull TextView tarifText) {
    this.rootView = rootView;
    this.balanceLabel = balanceLabel;
    this.balanceText = balanceText;
    this.buyButton = buyButton;
    this.calcButton = calcButton;
    this.headerCard = headerCard;
    this.nodataText = nodataText;
    this.paymentActivityLayoutRoot = paymentActivityLayoutRoot;
    this.paymentCard = paymentCard;
    this.paymentFragment = paymentFragment;
    this.paymentLabel = paymentLabel;
    this.priceCard = priceCard;
    this.priceEdit = priceEdit;
    this.priceLayout = priceLayout;
    this.progress = progress;
    this.scroll = scroll;
    this.sertCard = sertCard;
    this.sertEdit = sertEdit;
    this.sertLayout = sertLayout;
    this.tarifLabel = tarifLabel;
    this.tarifText = tarifText;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers get the concrete root type
   * without a cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree: with no parent, the root gets no layout params from a container, and
   * the caller must attach getRoot itself.
   */
  @NonNull
  public static PaymentActivityLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PaymentActivityLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false for attach, even when a parent is given. The parent only
    // supplies layout params here, and attaching, if asked, happens on the next line, so the new
    // root is returned rather than the parent.
    View root = inflater.inflate(R.layout.payment_activity_layout, parent, false);
    // With attachToParent true the parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already inflated tree. Views are resolved among the root's descendants and the
   * root itself is cast, so a root of another type ends in ClassCastException rather than the
   * missing-view exception.
   */
  @NonNull
  public static PaymentActivityLayoutBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first required view that is missing.
    int id;
    // id is reassigned before every lookup, so when a break happens it still holds the id that
    // failed. For example, if balance_text is absent, the block is left after the second lookup
    // with id equal to R.id.balance_text, and the balanceLabel already found is discarded.
    missingId: {
      id = R.id.balance_label;
      // findChildViewById searches the children of the root and their subtrees, not the root
      // itself, and returns null when nothing matches.
      TextView balanceLabel = ViewBindings.findChildViewById(rootView, id);
      if (balanceLabel == null) {
        break missingId;
      }

      id = R.id.balance_text;
      TextView balanceText = ViewBindings.findChildViewById(rootView, id);
      if (balanceText == null) {
        break missingId;
      }

      id = R.id.buy_button;
      Button buyButton = ViewBindings.findChildViewById(rootView, id);
      if (buyButton == null) {
        break missingId;
      }

      id = R.id.calc_button;
      ImageView calcButton = ViewBindings.findChildViewById(rootView, id);
      if (calcButton == null) {
        break missingId;
      }

      id = R.id.header_card;
      MaterialCardView headerCard = ViewBindings.findChildViewById(rootView, id);
      if (headerCard == null) {
        break missingId;
      }

      id = R.id.nodata_text;
      TextView nodataText = ViewBindings.findChildViewById(rootView, id);
      if (nodataText == null) {
        break missingId;
      }

      // The root is not searched by id because findChildViewById skips the root view; it is taken
      // by cast instead, and this step never breaks out.
      RelativeLayout paymentActivityLayoutRoot = (RelativeLayout) rootView;

      id = R.id.payment_card;
      MaterialCardView paymentCard = ViewBindings.findChildViewById(rootView, id);
      if (paymentCard == null) {
        break missingId;
      }

      id = R.id.payment_fragment;
      LinearLayout paymentFragment = ViewBindings.findChildViewById(rootView, id);
      if (paymentFragment == null) {
        break missingId;
      }

      id = R.id.payment_label;
      TextView paymentLabel = ViewBindings.findChildViewById(rootView, id);
      if (paymentLabel == null) {
        break missingId;
      }

      id = R.id.price_card;
      MaterialCardView priceCard = ViewBindings.findChildViewById(rootView, id);
      if (priceCard == null) {
        break missingId;
      }

      id = R.id.price_edit;
      TextInputEditText priceEdit = ViewBindings.findChildViewById(rootView, id);
      if (priceEdit == null) {
        break missingId;
      }

      id = R.id.price_layout;
      TextInputLayout priceLayout = ViewBindings.findChildViewById(rootView, id);
      if (priceLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.scroll;
      NestedScrollView scroll = ViewBindings.findChildViewById(rootView, id);
      if (scroll == null) {
        break missingId;
      }

      id = R.id.sert_card;
      MaterialCardView sertCard = ViewBindings.findChildViewById(rootView, id);
      if (sertCard == null) {
        break missingId;
      }

      id = R.id.sert_edit;
      TextInputEditText sertEdit = ViewBindings.findChildViewById(rootView, id);
      if (sertEdit == null) {
        break missingId;
      }

      id = R.id.sert_layout;
      TextInputLayout sertLayout = ViewBindings.findChildViewById(rootView, id);
      if (sertLayout == null) {
        break missingId;
      }

      id = R.id.tarif_label;
      TextView tarifLabel = ViewBindings.findChildViewById(rootView, id);
      if (tarifLabel == null) {
        break missingId;
      }

      id = R.id.tarif_text;
      TextView tarifText = ViewBindings.findChildViewById(rootView, id);
      if (tarifText == null) {
        break missingId;
      }

      // Reached only when every one of the nineteen lookups succeeded; the root is passed twice,
      // once as rootView and once as paymentActivityLayoutRoot.
      return new PaymentActivityLayoutBinding((RelativeLayout) rootView, balanceLabel, balanceText,
          buyButton, calcButton, headerCard, nodataText, paymentActivityLayoutRoot, paymentCard,
          paymentFragment, paymentLabel, priceCard, priceEdit, priceLayout, progress, scroll,
          sertCard, sertEdit, sertLayout, tarifLabel, tarifText);
    }
    // Turns the numeric id into its full resource name, in the package:type/entry form, so the
    // message names the view from the layout.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, in line with the @NonNull promise on every field: no binding
    // holding a null view is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the main_activity layout. It inflates the layout and finds clScrollView and clView by id
 * under the root. It returns them in one holder, with the root RelativeLayout stored both as
 * rootView and as layout. If either view is missing, bind throws a NullPointerException that names
 * the resource.
 */
package jalsalix.eu.treasure.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import jalsalix.eu.treasure.R;
import jalsalix.eu.treasure.clScrollView;
import jalsalix.eu.treasure.clView;

public final class MainActivityBinding implements ViewBinding{
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final clScrollView clScrollView;

  @NonNull
  public final clView clView;

  @NonNull
  public final RelativeLayout layout;

  private MainActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull clScrollView clScrollView, @NonNull clView clView,
      @NonNull RelativeLayout layout) {
    this.rootView = rootView;
    this.clScrollView = clScrollView;
    this.clView = clView;
    this.layout = layout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so root is the layout's own root and not the parent. It is added
    // by hand afterwards, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so a break reaches the throw with the id of the view
    // that was not found.
    missingId: {
      id = R.id.clScrollView;
      clScrollView clScrollView = ViewBindings.findChildViewById(rootView, id);
      if (clScrollView == null) {
        break missingId;
      }

      id = R.id.clView;
      clView clView = ViewBindings.findChildViewById(rootView, id);
      if (clView == null) {
        break missingId;
      }

      // The root is itself layout, so the layout root must be a RelativeLayout, or this cast
      // throws ClassCastException.
      RelativeLayout layout = (RelativeLayout) rootView;

      // rootView and layout are the same object.
      return new MainActivityBinding((RelativeLayout) rootView, clScrollView, clView, layout);
    }
    // getResourceName gives the full package:type/name form of the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

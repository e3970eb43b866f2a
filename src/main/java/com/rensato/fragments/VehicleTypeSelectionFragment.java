/*
 * Shows a row of tappable vehicle types in a dialog and reports the chosen one to the host
 * activity. The type list comes from App.applicationContext, or is a single VEHICLE_TYPE_ALL when
 * that is null, and is read at construction and again in onAppContextUpdate. updateTypes inflates
 * one child view per type, tagged with its slug, and updateBackground restyles those children from
 * mSelectedType. A tap maps the tag back to a type and goes through setType, which stores the
 * selection, notifies the listener attached in onAttach and restyles. The view must exist before
 * updateTypes or updateBackground run, since both call getView().
 */
package com.rensato.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rensato.UI;
import com.rensato.impl.App;
import com.rensato.models.VehicleType;
import com.rensato.passenger.R;
import com.rensato.utils.glide_lottie.LottieAwareTarget;

import java.util.ArrayList;
import java.util.List;

public class VehicleTypeSelectionFragment extends DialogFragment implements View.OnClickListener {
  public static String TAG = "VehicleTypeSelectionFragment";
  /**
   * Host activity, set in onAttach and cleared in onDetach; setType notifies it only while it is
   * non-null.
   */
  private VehicleTypeSelectionFragmentListener mListener;
  /**
   * Types in display order; this order decides which child gets the left, center or right border.
   */
  private List<VehicleType> mVehicleTypes;
  private VehicleType mSelectedType;

  public static VehicleTypeSelectionFragment newInstance() {
    VehicleTypeSelectionFragment f = new VehicleTypeSelectionFragment();
    return f;
  }

  /**
   * Loads the types at once, so mVehicleTypes and mSelectedType are set before any lifecycle
   * callback runs.
   */
  public VehicleTypeSelectionFragment() {
    super();
    setupTypes();
  }

  /**
   * The first entry is the default; get(0) needs a non-empty list.
   */
  private VehicleType getDefaultVehicleType() {
    return mVehicleTypes.get(0);
  }

  /**
   * Unlike setupTypes, which only assigns mSelectedType, this also notifies the listener and
   * restyles the row, so the view must already exist.
   */
  public void resetSelection() {
    setType(getDefaultVehicleType());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.vehicle_selection_fragment, container, false);
    UI.applyCustomFont(v);
    return v;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Children are built first because updateBackground only restyles children that already exist.
    updateTypes();
    updateBackground();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Selects the first type once the activity exists, so the host gets an initial
    // onVehicleTypeSelection call.
    resetSelection();
  }

  /**
   * selects the vehicle type whose view was tapped
   */
  @Override
  public void onClick(View view) {
    // The tag is the slug set in updateTypes; getTypeBySlug falls back to VEHICLE_TYPE_ALL when no
    // type has that slug.
    setType(getTypeBySlug((String)view.getTag()));
  }

  private void setType(VehicleType type) {
    mSelectedType = type;
    if (mListener != null) {
      mListener.onVehicleTypeSelection(type);
    }
    updateBackground();
  }

  /**
   * Rebuilds the row only when the new list differs in size, or in name or slug at any position,
   * so a reorder also counts as a change. For example, [car, van] replaced by [van, car] fails at
   * index 0. That runs setupTypes, updateTypes and resetSelection, which moves the selection to
   * the new first type.
   */
  public void onAppContextUpdate() {
    if (mVehicleTypes != null) {
      List<VehicleType> inTypes;
      if (App.applicationContext != null) {
        inTypes = App.applicationContext.getVehicleTypes();
      } else {
        inTypes = new ArrayList<>();
        inTypes.add(VehicleType.VEHICLE_TYPE_ALL);
      }
      boolean isEqual =  inTypes.size() == mVehicleTypes.size();
      if (isEqual) {
        for (int i = 0; i < inTypes.size(); i++) {
          VehicleType inType = inTypes.get(i);
          VehicleType outType = mVehicleTypes.get(i);
          if (!inType.getName().equals(outType.getName()) || !inType.getSlug().equals(outType.getSlug())) {
            isEqual = false;
            break;
          }
        }
      }
      if (!isEqual) {
        setupTypes();
        updateTypes();
        resetSelection();
      }
    }
  }

  private void setupTypes() {
    if (App.applicationContext != null) {
      mVehicleTypes = App.applicationContext.getVehicleTypes();
    } else {
      mVehicleTypes = new ArrayList<>();
      mVehicleTypes.add(VehicleType.VEHICLE_TYPE_ALL);
    }
    mSelectedType = getDefaultVehicleType();
  }

  /**
   * Clears the container first so repeated calls do not duplicate children; each child carries its
   * type's slug as its tag and this fragment as its click listener.
   */
  private void updateTypes() {
    LayoutInflater inflater = (LayoutInflater) App.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    ViewGroup container = getView().findViewById(R.id.vehicle_type_container);

    container.removeAllViews();

    for (VehicleType type : mVehicleTypes) {
      LinearLayout typeView = (LinearLayout) inflater.inflate(R.layout.vehicle_type_view, container, false);
      TextView txtView = typeView.findViewById(R.id.textView);
      ImageView imgView = typeView.findViewById(R.id.imageView);
      txtView.setText(type.getName());
      container.addView(typeView);
      typeView.setTag(type.getSlug());
      typeView.setOnClickListener(this);
      // Only types with a media URL show an image, and the image view is hidden again if loading
      // fails.
      if (!TextUtils.isEmpty(type.getMediaUrl())) {
        imgView.setVisibility(View.VISIBLE);
        Glide.with(this)
            .load(type.getMediaUrl())
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                imgView.setVisibility(View.GONE);
                // Returning false lets Glide continue its default failure handling on the target.
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                // Returning false lets Glide pass the drawable on to the LottieAwareTarget.
                return false;
              }
            })
            .into(new LottieAwareTarget(imgView));
      }
    }
  }

  private void updateBackground() {
    ViewGroup container = getView().findViewById(R.id.vehicle_type_container);
    // With a single type there is no choice to show, so that type always gets the selected center
    // style whatever mSelectedType is.
    if (container.getChildCount() == 1) {
      LinearLayout typeView = (LinearLayout) container.getChildAt(0);
      TextView label = typeView.findViewById(R.id.textView);
      typeView.setBackgroundResource(R.drawable.vehicle_type_border_center_selected);
      label.setTextColor(getResources().getColor(R.color.white));
      return;
    }
    for (int idx = 0; idx < container.getChildCount(); idx++) {
      LinearLayout v = (LinearLayout)container.getChildAt(idx);
      TextView label = v.findViewById(R.id.textView);
      boolean selected = (mSelectedType.getSlug().equals((String)v.getTag()));
      if (selected) {
        label.setTextColor(getResources().getColor(R.color.white));
      } else {
        label.setTextColor(getResources().getColor(R.color.red_scheme_dark));
      }
      // Position picks the border shape: the first child is left, the last is right and the others
      // are center. For three types with the second selected, this gives left plain, center
      // selected and right plain.
      if (idx == 0) {
        v.setBackgroundResource(selected ? R.drawable.vehicle_type_border_left_selected : R.drawable.vehicle_type_border_left);
      } else if (idx == container.getChildCount() - 1) {
        v.setBackgroundResource(selected ? R.drawable.vehicle_type_border_right_selected : R.drawable.vehicle_type_border_right);
      } else {
        v.setBackgroundResource(selected ? R.drawable.vehicle_type_border_center_selected : R.drawable.vehicle_type_border_center);
      }
    }
  }

  /* *****************************Interface Implementation****************************** */
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement the listener; otherwise attaching fails with a
      // ClassCastException naming the activity.
      mListener = (VehicleTypeSelectionFragmentListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + "must implement VehicleTypeSelectionFragmentListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  private VehicleType getTypeBySlug(String slug) {

    for (VehicleType type: mVehicleTypes) {
      if (type.getSlug().equals(slug)) {
        return type;
      }
    }
    return VehicleType.VEHICLE_TYPE_ALL;
  }

  /* ****************************Interface Definitions*********************************** */
  public interface VehicleTypeSelectionFragmentListener {
    void onVehicleTypeSelection(VehicleType selectedType);
  }
}

/*
 * Renders a layout resource or a view group into a bitmap at its natural size. The view is
 * measured without limits, laid out at the measured size and drawn onto a transparent ARGB_8888
 * bitmap.
 */
package com.rensato;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapMarkerIconFactory {

  private final Context context;

  public MapMarkerIconFactory(Context context) {
    this.context = context;
  }

  public Bitmap makeIcon(int viewId) {

    LayoutInflater            inflater = LayoutInflater.from(context);
    // With a null parent, the root's own layout params are ignored, so its size comes only from
    // its content.
    ViewGroup                 parent   = null;
    ViewGroup                 view     = (ViewGroup) inflater.inflate(viewId, parent);

    return makeIcon(view);
  }

  public Bitmap makeIcon(ViewGroup view) {
    // UNSPECIFIED lets the view take whatever width and height its content needs; the 0 size is
    // ignored in this mode.
    final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    view.measure(spec, spec);

    int w = view.getMeasuredWidth();
    int h = view.getMeasuredHeight();

    // Layout must come before draw so that children have positions. A zero measured width or
    // height makes createBitmap throw.
    view.layout(0, 0, w, h);

    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    bmp.eraseColor(Color.TRANSPARENT);
    Canvas canvas = new Canvas(bmp);
    view.draw(canvas);

    return bmp;
  }
}

package com.zalvador.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps its aspect ratio when scaling to the available space.
 * The available space can be limited to a ratio of the size of an enclosing
 * view.
 */
public class AspectRatioImageView extends ImageView
{
  /** The height follows the width */
  private final boolean widthDominant;

  /** The width follows the height */
  private final boolean heightDominant;

  /** The ID of the enclosing view limiting the size, or -1 */
  private final int parentViewId;

  /** The part of the enclosing view's width that may be used */
  private final double widthRatio;

  /** The part of the enclosing view's height that may be used */
  private final double heightRatio;

  /**
   * Create a new AspectRatioImageView with the specified context and attributes
   * 
   * @param context
   *          The Android application context
   * @param attrs
   *          The XML attributes defined for this view
   */
  public AspectRatioImageView(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }

  /**
   * Create a new AspectRatioImageView with the specified context, attributes and
   * default style
   * 
   * @param context
   *          The Android application context
   * @param attrs
   *          The XML attributes defined for this view
   * @param defStyle
   *          The default style of the view
   */
  public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs,
                                                  R.styleable.AspectRatioImageView,
                                                  defStyle,
                                                  0);

    // Both flags are bits of the same attribute
    widthDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement,
                              0) & 1) == 1;

    // A flag value of 3 sets both bits, and the drawable is then fitted inside the available box.
    heightDominant = (a.getInt(R.styleable.AspectRatioImageView_dominantMeasurement, 0) & 2) == 2;

    // -1 means no enclosing view, and onMeasure then skips the size limit.
    parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId,
                                   -1);

    widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
                            1.0f);

    heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
                             1.0f);

    a.recycle();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int paddingHoriz = getPaddingLeft() + getPaddingRight();
    int paddingVert = getPaddingTop() + getPaddingBottom();

    // This is the space left inside the padding, e.g. a 300 px spec with 10 px padding on each
    // side gives 280. It can be negative.
    double specWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
    double specHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

    // The limit is only looked up when an ID is set and a ratio differs from 1.0; with both at 1.0
    // the spec stays untouched.
    if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
    {
      // Fetch the parent view
      View view = null;
      // Walks up the ancestor views and stops at the first one with the ID; if none matches, the
      // spec stays as given. The window's root parent is not a view and ends the walk.
      for (ViewParent parent = this.getParent(); parent instanceof View; parent = parent.getParent())
      {
        view = (View)parent;
        if (view.getId() == parentViewId)
        {
          ViewGroup.LayoutParams layParam = view.getLayoutParams();
          if (layParam != null)
          {
            // Determine the max width
            double maxWidth = (layParam.width > 0 ? layParam.width
                                                 : view.getMeasuredWidth())
                              * widthRatio
                              - paddingHoriz;

            // Determine the max height
            double maxHeight = (layParam.height > 0 ? layParam.height
                                                   : view.getMeasuredHeight())
                               * heightRatio
                               - paddingVert;

            // A positive layout size wins over the measured one, e.g. width 400, ratio 0.5 and
            // padding 20 give 180. The limit only shrinks the spec, and a max of zero or less is
            // ignored.
            if (maxWidth > 0.0 && specWidth > maxWidth)
            {
              specWidth = maxWidth;
            }
            if (maxHeight > 0.0 && specHeight > maxHeight)
            {
              specHeight = maxHeight;
            }
          }
          break;
        }
      }
    }

    if (getDrawable() != null)
    {
      if (widthDominant && heightDominant)
      {
        double drwWidth = getDrawable().getIntrinsicWidth();
        double drwHeight = getDrawable().getIntrinsicHeight();

        // Drawables without an intrinsic size report -1, so the default measuring is used for
        // them.
        if (drwWidth > 0.0 && drwHeight > 0.0)
        {
          // The smaller factor keeps the whole drawable inside, e.g. a 200x100 drawable in 300x300
          // gives min(1.5, 3.0) = 1.5, so 300x150 plus padding. Adding 0.5 rounds.
          double zoom = Math.min(Math.abs(specWidth / drwWidth), Math.abs(specHeight / drwHeight));

          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(drwWidth * zoom + 0.5) + paddingHoriz,
                                                      MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec((int)(drwHeight * zoom + 0.5) + paddingVert,
                                                      MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (widthDominant)
      {
        double drwWidth = getDrawable().getIntrinsicWidth();

        if (drwWidth > 0.0)
        {
          // The width spec is passed on unchanged, and the height follows the possibly limited
          // width. E.g. width 280 with a 200x100 drawable gives 140 plus padding.
          super.onMeasure(widthMeasureSpec,
                          MeasureSpec.makeMeasureSpec((int)(0.5 + specWidth * getDrawable().getIntrinsicHeight() / drwWidth)
                                                          + paddingVert,
                                                      MeasureSpec.EXACTLY));
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else if (heightDominant)
      {
        double drwHeight = getDrawable().getIntrinsicHeight();

        if (drwHeight > 0.0)
        {
          super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + specHeight * getDrawable().getIntrinsicWidth() / drwHeight)
                                                          + paddingHoriz,
                                                      MeasureSpec.EXACTLY),
                          heightMeasureSpec);
        }
        else
        {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
      else
      {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    }
    else
    {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

}

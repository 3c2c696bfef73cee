package android.support.v7.d.a;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class b extends Drawable {
   /**
    * Angle the arrowhead bars reach at full progress: 45 degrees, in radians.
    */
   private static final float b = (float)Math.toRadians(45.0D);
   private final int i_2;
   private final Paint a_3 = new Paint();
   private float k;
   private final Path h = new Path();
   private float l;
   private boolean g;
   private boolean j_2 = false;
   private float f;
   private float c;
   private float e;
   private float d;
   private int m = 2;

   // linear interpolation between start and end
   private static float a(float start, float end, float fraction) {
      return start + fraction * (end - start);
   }

   public b(Context context) {
      this.a_3.setStyle(Paint.Style.STROKE);
      this.a_3.setStrokeJoin(Paint.Join.MITER);
      this.a_3.setStrokeCap(Paint.Cap.BUTT);
      this.a_3.setAntiAlias(true);
      TypedArray array = context.getTheme().obtainStyledAttributes(null, android.support.v7.appcompat.R.styleable.DrawerArrowToggle, android.support.v7.appcompat.R.attr.drawerArrowStyle, android.support.v7.appcompat.R.style.Base_Widget_AppCompat_DrawerArrowToggle);
      this.a(array.getColor(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_color, 0));
      this.b(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_thickness, 0.0F));
      this.a(array.getBoolean(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_spinBars, true));
      this.c((float)Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_gapBetweenBars, 0.0F)));
      this.i_2 = array.getDimensionPixelSize(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_drawableSize, 0);
      this.d = (float)Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_barLength, 0.0F));
      this.c = (float)Math.round(array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowHeadLength, 0.0F));
      this.e = array.getDimension(android.support.v7.appcompat.R.styleable.DrawerArrowToggle_arrowShaftLength, 0.0F);
      array.recycle();
   }

   public void a(int color) {
      if(color != this.a_3.getColor()) {
         this.a_3.setColor(color);
         this.invalidateSelf();
      }

   }

   public void a(boolean spin) {
      if(this.g != spin) {
         this.g = spin;
         this.invalidateSelf();
      }

   }

   public void b(float thickness) {
      if(this.a_3.getStrokeWidth() != thickness) {
         this.a_3.setStrokeWidth(thickness);
         // Half the stroke width times cos 45°. For example, thickness 4 gives 2 × 0.7071 ≈ 1.41.
         // The shaft ends are inset by this amount, and the bars end this far past the middle at
         // full progress.
         this.l = (float)((double)(thickness / 2.0F) * Math.cos((double)b));
         this.invalidateSelf();
      }

   }

   public void b(boolean flipped) {
      if(this.j_2 != flipped) {
         this.j_2 = flipped;
         this.invalidateSelf();
      }

   }

   public void c(float gap) {
      if(gap != this.f) {
         this.f = gap;
         this.invalidateSelf();
      }

   }

   /**
    * The progress is used as an interpolation fraction and is never clamped. At 0 the drawable
    * shows three equal horizontal bars, and at 1 it shows the arrow.
    */
   public void d(float progress) {
      if(this.k != progress) {
         this.k = progress;
         this.invalidateSelf();
      }

   }

   public void draw(Canvas canvas) {
      Rect bounds = this.getBounds();
      // whether the arrow points the other way, depending on direction mode and layout direction
      boolean reversed;
      // m starts at 2, which takes the default branch.
      switch(this.m) {
      case 0:
         reversed = false;
         break;
      case 1:
         reversed = true;
         break;
      case 3:
         reversed = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 0;
         break;
      default:
         reversed = android.support.v4.graphics.drawable.DrawableCompat.getLayoutDirection(this) == 1;
      }

      // At full progress a bar spans the hypotenuse c·√2. For example, an arrowhead length of 8
      // gives about 11.31. The bar grows to this from the bar length d.
      float arrowHeadBar = 2.0F * (this.c * this.c);
      arrowHeadBar = (float)Math.sqrt((double)arrowHeadBar);
      arrowHeadBar = a(this.d, arrowHeadBar, this.k);
      float shaftLength = a(this.d, this.e, this.k);
      float shaftInset = (float)Math.round(a(0.0F, this.l, this.k));
      float barAngle = a(0.0F, b, this.k);
      float rotationStart;
      if(reversed) {
         rotationStart = 0.0F;
      } else {
         rotationStart = -180.0F;
      }

      float rotationEnd;
      if(reversed) {
         rotationEnd = 180.0F;
      } else {
         rotationEnd = 0.0F;
      }

      float rotation = a(rotationStart, rotationEnd, this.k);
      float barDeltaX = (float)Math.round((double)arrowHeadBar * Math.cos((double)barAngle));
      float barDeltaY = (float)Math.round((double)arrowHeadBar * Math.sin((double)barAngle));
      this.h.rewind();
      // Starts one gap plus one stroke away from the middle bar and ends at -l, just across the
      // centre line.
      float barOffset = a(this.f + this.a_3.getStrokeWidth(), -this.l, this.k);
      float startX = -shaftLength / 2.0F;
      this.h.moveTo(startX + shaftInset, 0.0F);
      this.h.rLineTo(shaftLength - shaftInset * 2.0F, 0.0F);
      this.h.moveTo(startX, barOffset);
      this.h.rLineTo(barDeltaX, barDeltaY);
      this.h.moveTo(startX, -barOffset);
      this.h.rLineTo(barDeltaX, -barDeltaY);
      this.h.close();
      canvas.save();
      float strokeWidth = this.a_3.getStrokeWidth();
      float freeHeight = (float)(bounds.height() - 3.0F * strokeWidth - this.f * 2.0F);
      int centerX = bounds.centerX();
      // Centres the icon vertically. freeHeight is truncated to whole quarters before doubling, so
      // the offset is a whole even number. For example, height 24, stroke 2 and gap 3 give
      // freeHeight 12, so the offset is 6 + 3 + 3 = 12.
      canvas.translate((float)centerX, (float)((float)(2 * ((int)freeHeight / 4)) + ((double)strokeWidth * 1.5D + (double)this.f)));
      if(this.g) {
         boolean counterClockwise;
         // The spin direction flips when exactly one of reversed and the flipped flag is set.
         if(reversed ^ this.j_2) {
            counterClockwise = true;
         } else {
            counterClockwise = false;
         }

         float sign;
         if(counterClockwise) {
            sign = -1.0F;
         } else {
            sign = 1.0F;
         }

         canvas.rotate(sign * rotation);
      } else if(reversed) {
         // Without spinning, the reversed icon is turned half a turn instead.
         canvas.rotate(180.0F);
      }

      canvas.drawPath(this.h, this.a_3);
      canvas.restore();
   }

   public int getIntrinsicHeight() {
      return this.i_2;
   }

   public int getIntrinsicWidth() {
      return this.i_2;
   }

   public int getOpacity() {
      // -3 is PixelFormat.TRANSLUCENT, because antialiased strokes leave partly transparent
      // pixels.
      return -3;
   }

   public void setAlpha(int alpha) {
      if(alpha != this.a_3.getAlpha()) {
         this.a_3.setAlpha(alpha);
         this.invalidateSelf();
      }

   }

   public void setColorFilter(ColorFilter filter) {
      // Unlike the other setters, this invalidates even when the filter is unchanged.
      this.a_3.setColorFilter(filter);
      this.invalidateSelf();
   }
}

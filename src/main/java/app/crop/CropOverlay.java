/*
 * Draws an interactive crop rectangle as a translucent overlay bitmap shown in an ImageView and
 * lets the user move or resize it by touch. setImageSize must run first, because it creates the
 * bitmap and canvas that redraw paints into and sets the full-image rectangle. On each touch down
 * the listener copies the corners into startPoints, picks a drag mode from where the finger lands
 * and precomputes limits. touchMove then rebuilds every corner from that copy for each event and
 * calls redraw. setAspectRatio re-centres the rectangle for a fixed width-to-height ratio, and
 * getRelativeCorners reports the corners normalised to the image.
 */
package app.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CropOverlay 
{
	/**
	 * Overlay pixels, the same size as the image; redraw paints into it through canvas and then
	 * hands it to imageView.
	 */
	public Bitmap bitmap;
	public Canvas canvas;
	
	public Paint clearPaint;
	public Paint borderPaint;
	public Paint handlePaint;
	public Paint gridPaint;
	
	public ImageView imageView;
	
	/**
	 * Image size in pixels. Crop corners live in this same pixel space, and touch positions from
	 * the view are used directly as such coordinates.
	 */
	public float width;
	public float height;
	
	/**
	 * Image width divided by height, set by setImageSize.
	 */
	public float aspectRatio;
	/**
	 * Width-to-height ratio the rectangle must keep while resizing; any value not above zero means
	 * free resizing.
	 */
	public float fixedRatio=-1.0f;
	
	// Constants for dragMode
	private static final int MOVE=0x1;
	private static final int L_U_CORNER=0x2;
	private static final int TOP=0x4;
	private static final int R_U_CORNER=0x8;
	private static final int LEFT=0x10;
	private static final int RIGHT=0x40;
	private static final int L_D_CORNER=0x80;
	private static final int BOTTOM=0x100;
	private static final int R_D_CORNER=0x200;
	/**
	 * Masks that group modes for touchMove: CORNER is the four corner flags ORed together
	 * (0x2|0x8|0x80|0x200) and HORIZ is LEFT|RIGHT, so TOP and BOTTOM fall through to its last
	 * branch.
	 */
	private static final int CORNER=0x28a;
	private static final int HORIZ=0x50;
	/**
	 * Touch began outside the rectangle; touchMove ignores the whole gesture and does not redraw.
	 */
	private static final int LOCKED=0x400;
	
	public int dragMode;
	
	/**
	 * Finger position at ACTION_DOWN; every later move is measured from here.
	 */
	public float touchDownX;
	public float touchDownY;
	
	/**
	 * Bounds on the scale factor applied to the size captured at touch down. The minimum keeps
	 * each side at least 10 pixels, and the maximum keeps the resized side inside the image.
	 */
	public float minRatioX;
	public float maxRatioX;
	public float minRatioY;
	public float maxRatioY;
	
	/**
	 * Current corners in the order top-left, bottom-left, bottom-right, top-right. The code
	 * throughout relies on this order, for example using indices 0 and 2 as opposite corners.
	 */
	public CropPoint cropPoints[] = {new CropPoint(), new CropPoint(), new CropPoint(), new CropPoint()}; 
	
	/**
	 * Copy of cropPoints taken at touch down, so each move is computed from the starting shape
	 * instead of piling up per-event changes.
	 */
	public CropPoint startPoints[] = {new CropPoint(), new CropPoint(), new CropPoint(), new CropPoint()};
	
	/**
	 * Meaning depends on dragMode. For MOVE these hold the allowed translation range. For
	 * resizing, upperLimit is the fixed anchor the rectangle scales about, and for corners
	 * lowerLimit holds the diagonal direction (fixedRatio, ±1) used to project the drag.
	 */
	public CropPoint lowerLimit=new CropPoint();
	public CropPoint upperLimit=new CropPoint();
	
	/**
	 * Returns true for every event so the view keeps receiving the whole gesture. touchMove runs
	 * for each event, including the down event itself, where the offset is zero.
	 */
	public View.OnTouchListener touchListener=new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			if(event.getAction()==MotionEvent.ACTION_DOWN)
			{
			    touchDownX=event.getX();
			    touchDownY=event.getY();
				
				float w=Math.abs(cropPoints[0].x-cropPoints[3].x);
				float h=Math.abs(cropPoints[0].y-cropPoints[1].y);

				// the outer thirds of the rectangle act as handles
			    w=w/3;
			    h=h/3;
				
				// The copy must exist before a mode is chosen, since touchMove scales or
				// translates from it.
				for(int i=0;i<4;++i)
				{
					startPoints[i].x=cropPoints[i].x;
					startPoints[i].y=cropPoints[i].y;
				}
				
				// Touches outside the box spanned by the top-left and bottom-right corners lock
				// the gesture.
				if(touchDownX<cropPoints[0].x||touchDownX>cropPoints[2].x||
				        touchDownY<cropPoints[0].y||touchDownY>cropPoints[2].y)
				{
					dragMode=LOCKED;
				}
				else if((cropPoints[0].x+w)<touchDownX&&(cropPoints[3].x-w)>touchDownX&&
				   (cropPoints[0].y+h)<touchDownY&&(cropPoints[1].y-h)>touchDownY)
				{
					dragMode=MOVE;

					// Translation range that keeps the rectangle inside the image: left at 100 and
					// right at 300 in a 400-wide image allow dx from -100 to 100.
					lowerLimit.x=-cropPoints[0].x;
					upperLimit.x=width-cropPoints[3].x;
					lowerLimit.y=-cropPoints[3].y;
					upperLimit.y=height-cropPoints[2].y;
				}
				else
				{
					float cropW=(cropPoints[3].x-cropPoints[0].x);
					float cropH=(cropPoints[1].y-cropPoints[0].y);
					
					// Smallest scale that keeps a side at 10 pixels: a 200-pixel-wide rectangle
					// gives minRatioX 0.05.
					minRatioX=10/cropW;
					minRatioY=10/cropH;
					
					if(touchDownX<=(cropPoints[0].x+w))
					{
						// Scaling about the right edge, the left edge reaches x 0 at ratio
						// rightX/cropW: right at 300 and width 200 allow 1.5.
						maxRatioX=cropPoints[3].x/cropW;
						
						if(touchDownY<=(cropPoints[0].y+h))
						{
							dragMode=L_U_CORNER;								
							// A top-left drag scales about the opposite, bottom-right corner.
							upperLimit.x=cropPoints[2].x;
							upperLimit.y=cropPoints[2].y;
							
							lowerLimit.x=fixedRatio;
							lowerLimit.y=1;
							
							maxRatioY=upperLimit.y/cropH;
						}									
						else if(touchDownY>=(cropPoints[2].y-h))
						{
							dragMode=L_D_CORNER;
							upperLimit.x=cropPoints[3].x;
							upperLimit.y=cropPoints[3].y;
							
							lowerLimit.x=fixedRatio;
							lowerLimit.y=-1;
							
							maxRatioY=(height-upperLimit.y)/cropH;								
						}									
						else
						{
							dragMode=LEFT;
							upperLimit.x=cropPoints[3].x;
							// Edge drags anchor at the vertical centre, so with a fixed ratio the
							// height grows evenly up and down. maxRatioY is the smaller room above
							// or below that centre, divided by half the height.
							upperLimit.y=(cropPoints[3].y+cropPoints[2].y)/2;
							
							maxRatioY=upperLimit.y/(cropPoints[1].y-upperLimit.y);
							maxRatioY=Math.min(maxRatioY,
							        (height-upperLimit.y)/(cropPoints[1].y-upperLimit.y));
						}
					}
					else if(touchDownX>(cropPoints[2].x-w))
					{
						maxRatioX=(width-cropPoints[0].x)/cropW;
						
						if(touchDownY<=(cropPoints[0].y+h))
						{
							dragMode=R_U_CORNER;
							upperLimit.x=cropPoints[1].x;
							upperLimit.y=cropPoints[1].y;
							
							lowerLimit.x=fixedRatio;
							lowerLimit.y=-1;
							
							maxRatioY=upperLimit.y/cropH;								
						}									
						else if(touchDownY>=(cropPoints[2].y-h))
						{
							dragMode=R_D_CORNER;
							upperLimit.x=cropPoints[0].x;
							upperLimit.y=cropPoints[0].y;
							
							lowerLimit.x=fixedRatio;
							lowerLimit.y=1;								
							
							maxRatioY=(height-upperLimit.y)/cropH;
						}									
						else
						{
							dragMode=RIGHT;
							upperLimit.x=cropPoints[0].x;
							upperLimit.y=(cropPoints[1].y+cropPoints[0].y)/2;
							
							maxRatioY=upperLimit.y/(cropPoints[1].y-upperLimit.y);
							maxRatioY=Math.min(maxRatioY,
							        (height-upperLimit.y)/(cropPoints[1].y-upperLimit.y));
						}							
					}							
					else
					{
						// Top and bottom drags anchor at the horizontal centre; maxRatioX is the
						// smaller room left or right of it, divided by half the width.
						float midX=(cropPoints[1].x+cropPoints[2].x)/2;
						maxRatioX=(width-midX)/(midX-cropPoints[0].x);
						maxRatioX=Math.min(maxRatioX, midX/(midX-cropPoints[0].x));
						
						if(touchDownY<=(cropPoints[0].y+h))
						{
							dragMode=TOP;
							upperLimit.x=midX;
							upperLimit.y=cropPoints[1].y;
							
							maxRatioY=upperLimit.y/cropH;
						}
						else if(touchDownY>=(cropPoints[2].y-h))
						{
							dragMode=BOTTOM;
							upperLimit.x=midX;
							upperLimit.y=cropPoints[3].y;
							
							maxRatioY=(height-upperLimit.y)/cropH;
						}
						else
						{
							dragMode=MOVE;
						}
					}
				}					
			}
			
			touchMove(event.getX(), event.getY());
			
			return true;
		}			
	};	
	
	public final void redraw()
	{
		// Wipe the bitmap to transparent before dimming it with translucent black, so earlier
		// frames do not stack up.
		canvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);
		canvas.drawColor(0x88000000);
		
		Rect innerRect=new Rect((int)cropPoints[0].x, (int)cropPoints[0].y, 
				(int)cropPoints[2].x, (int)cropPoints[2].y);
		// The CLEAR transfer mode turns the crop area back to transparent, leaving only the
		// surroundings dimmed.
		canvas.drawRect(innerRect, clearPaint);
		canvas.drawRect(innerRect, borderPaint);
		
		// Draws a 20-pixel square handle centred on each corner.
		for(int i=0;i<4;++i)
			canvas.drawRect(cropPoints[i].x-10, cropPoints[i].y-10, 
					cropPoints[i].x+10, cropPoints[i].y+10, 
					handlePaint);
			
			
		// Dashed lines split the rectangle into thirds each way, matching the touch zones the
		// listener uses.
		float w=(cropPoints[2].x-cropPoints[0].x)/3;
		float h=(cropPoints[2].y-cropPoints[0].y)/3;
		
		canvas.drawLine(cropPoints[0].x+w, cropPoints[0].y,
		cropPoints[0].x+w, cropPoints[2].y, gridPaint);
		
		canvas.drawLine(cropPoints[0].x+2*w, cropPoints[0].y,
		cropPoints[0].x+2*w, cropPoints[2].y, gridPaint);
		
		canvas.drawLine(cropPoints[0].x, cropPoints[0].y+h,
				cropPoints[2].x, cropPoints[3].y+h, gridPaint);
		
		canvas.drawLine(cropPoints[0].x, cropPoints[0].y+2*h,
		        cropPoints[2].x, cropPoints[3].y+2*h, gridPaint);
		
		// Setting the bitmap again makes the ImageView show the new contents.
		imageView.setImageBitmap(bitmap);
	}
	
	public void setImageSize(int w, int h)
	{
		// Start with the crop covering the whole image.
		cropPoints[0]=new CropPoint(0.0f, 0.0f);
		cropPoints[1]=new CropPoint(0.0f, h);
		cropPoints[2]=new CropPoint(w,h);
		cropPoints[3]=new CropPoint(w,0.0f);
		
		width=(float) w;
		height=(float) h;

		aspectRatio=width/height;		
		
		canvas=new Canvas();		
		canvas.drawColor(0xFFCCCCCC);
		
		// Bitmap.createBitmap throws for a zero or negative size, so w and h must be positive.
		Bitmap backgroundBitmap=Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap=backgroundBitmap;
		canvas.setBitmap(bitmap);			
		
		
		redraw();
	}
	
	private void touchMove(float x, float y)
	{
		// Locked gestures leave the rectangle and the bitmap untouched.
		if(dragMode!=LOCKED)
		{
			if((dragMode&MOVE)!=0)
			{
				float dx=x-touchDownX;
				float dy=y-touchDownY;
				
				// Clamp the offset on each axis to the range set at touch down.
				if(dx<lowerLimit.x)
					dx=lowerLimit.x;
				else if(dx>upperLimit.x)
					dx=upperLimit.x;
				
				if(dy<lowerLimit.y)
					dy=lowerLimit.y;
				else if(dy>upperLimit.y)
					dy=upperLimit.y;
				
				for(int i=0;i<4;++i)
				{
					cropPoints[i].x=startPoints[i].x+dx;
					cropPoints[i].y=startPoints[i].y+dy;
				}
			}
			else if((dragMode&CORNER)!=0)
			{
				float rx, ry;
				
				// With a fixed ratio both axes use one scale factor, so the rectangle keeps the
				// proportions it had at touch down.
				if(fixedRatio>0)
				{
					// project the drag onto the diagonal given by lowerLimit
					float dx=x-touchDownX;
					float dy=y-touchDownY;
					
					// k is the length of the drag projected onto that direction. Example: anchor
					// (300,400), touch down (100,200), ratio 1 and a drag to (50,150) give k -50,
					// toX 50 and rx (300-50)/(300-100) = 1.25, which puts the top-left corner at
					// (50,150).
					float k=(dx*lowerLimit.x+dy*lowerLimit.y)/(lowerLimit.x*lowerLimit.x+lowerLimit.y*lowerLimit.y);
					float toX=touchDownX+k*lowerLimit.x;
					
					rx=(upperLimit.x-toX)/(upperLimit.x-touchDownX);
					
					// Use the tighter bounds of both axes so the uniform scale fits both.
					final float maxR=Math.min(maxRatioX, maxRatioY);
					final float minR=Math.max(minRatioX, minRatioY);
					
					rx=(rx>maxR)?maxR:((rx<minR)?minR:rx);
					
					ry=rx;

				}
				else
				{
					// Free corner drag: each axis scales by the finger's current distance from the
					// anchor divided by its starting distance.
					rx=(upperLimit.x-x)/(upperLimit.x-touchDownX);
					ry=(upperLimit.y-y)/(upperLimit.y-touchDownY);
					
					rx=(rx>maxRatioX)?maxRatioX:((rx<minRatioX)?minRatioX:rx);
					ry=(ry>maxRatioY)?maxRatioY:((ry<minRatioY)?minRatioY:ry);
				}
				
				for(int i=0;i<4;++i)
				{					
					float x0=startPoints[i].x;
					float y0=startPoints[i].y;
					
					// Scale each copied corner about the anchor; the anchor stays fixed, and a
					// ratio of 1 gives back the starting shape.
					cropPoints[i].x=(x0-upperLimit.x)*rx+upperLimit.x;
					cropPoints[i].y=(y0-upperLimit.y)*ry+upperLimit.y;									
				}					
				
			}
			else if((dragMode&HORIZ)!=0)
			{
				float rx=(upperLimit.x-x)/(upperLimit.x-touchDownX);
				float ry;
				
				if(fixedRatio>0)
				{
					
					final float maxR=Math.min(maxRatioX, maxRatioY);
					final float minR=Math.max(minRatioX, minRatioY);
					
					rx=(rx>maxR)?maxR:((rx<minR)?minR:rx);
					
					ry=rx;
				}
				else
				{
					rx=(rx>maxRatioX)?maxRatioX:((rx<minRatioX)?minRatioX:rx);
					
					// A free edge drag leaves the height unchanged.
					ry=1;
				}

				for(int i=0;i<4;++i)
				{					
					float x0=startPoints[i].x;
					float y0=startPoints[i].y;
					
					cropPoints[i].x=(x0-upperLimit.x)*rx+upperLimit.x;
					cropPoints[i].y=(y0-upperLimit.y)*ry+upperLimit.y;									
				}		
			}
			else
			{
				// TOP and BOTTOM land here, where only the vertical distance drives the scale.
				float ry=(upperLimit.y-y)/(upperLimit.y-touchDownY);
				float rx;
				
				if(fixedRatio>0)
				{
					final float maxR=Math.min(maxRatioX, maxRatioY);
					final float minR=Math.max(minRatioX, minRatioY);
					
					ry=(ry>maxR)?maxR:((ry<minR)?minR:ry);
					
					rx=ry;
				}
				else
				{
					ry=(ry>maxRatioY)?maxRatioY:((ry<minRatioY)?minRatioY:ry);
					
					rx=1;
				}
				
				for(int i=0;i<4;++i)
				{					
					float x0=startPoints[i].x;
					float y0=startPoints[i].y;
					
					cropPoints[i].x=(x0-upperLimit.x)*rx+upperLimit.x;
					cropPoints[i].y=(y0-upperLimit.y)*ry+upperLimit.y;									
				}						
			}	
			
			redraw();
		}
	}
	
	/**
	 * Corners as fractions of the image size, with y flipped so 0 is the bottom, ordered
	 * bottom-left, top-left, top-right, bottom-right. The full image gives 0,0, 0,1, 1,1, 1,0.
	 * Needs width and height from setImageSize.
	 */
	public float[] getRelativeCorners()
	{
		float[] relative = new float[8];
		
		relative[0]=cropPoints[1].x/width;
		relative[1]=1-cropPoints[1].y/height;
		relative[2]=cropPoints[0].x/width;
		relative[3]=1-cropPoints[0].y/height;
		relative[4]=cropPoints[3].x/width;
		relative[5]=1-cropPoints[3].y/height;
		relative[6]=cropPoints[2].x/width;
		relative[7]=1-cropPoints[2].y/height;
		
		return relative;
	}
	
	/**
	 * Registers the touch listener; the field was initialised before this body runs, so it is
	 * non-null here.
	 */
	public CropOverlay(ImageView iv)
	{
		imageView=iv;
		
		clearPaint=new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		borderPaint=new Paint();
	    borderPaint.setStyle(Paint.Style.STROKE); 
		borderPaint.setColor(0xFF90EE90);
		borderPaint.setStrokeWidth(5.0f);
		borderPaint.setStrokeMiter(10.0f);
		borderPaint.setStrokeCap(Paint.Cap.ROUND);
		
		
		handlePaint=new Paint();
		handlePaint.setColor(0xFF90EE90);
		handlePaint.setStyle(Paint.Style.FILL);		
		
		gridPaint=new Paint();
		gridPaint.setStrokeWidth(5.0f);
		gridPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
		gridPaint.setColor(0xFFE2FFE0);
		
		imageView.setOnTouchListener(touchListener);		
	}
	
	/**
	 * Values above zero fix that ratio, and values from -1.99 up to zero keep the current
	 * fixedRatio. In every case except turning the ratio off, the rectangle is then re-centred at
	 * the largest size with that ratio.
	 */
	public void setAspectRatio(float aspectRatio)
	{
		// below -2.99 turns the fixed ratio off, below -1.99 uses the image's own ratio
		if(aspectRatio>0)
		{
			fixedRatio = aspectRatio;
		}
		else
		{
			if(aspectRatio<-2.99)
			{
				fixedRatio=-1.0f;
				return;
			}
			if(aspectRatio<-1.99)
				fixedRatio=this.aspectRatio;
		}
		
		// Ratio wider than the image: use the full width and centre a height of width/fixedRatio.
		// A 400x400 image with ratio 2 spans y 100 to 300.
		if(fixedRatio>this.aspectRatio)
		{
			float delta=(width/(2 * fixedRatio));
			
			cropPoints[0].x=0;
			cropPoints[0].y=height/2-delta;
			cropPoints[1].x=0;
			cropPoints[1].y=height/2+delta;
			cropPoints[2].x=width;
			cropPoints[2].y=height/2+delta;
			cropPoints[3].x=width;
			cropPoints[3].y=height/2-delta;
		}
		else
		{
			// Otherwise use the full height and centre a width of fixedRatio*height. Ratio 0.5 on
			// a 400x400 image spans x 100 to 300.
			float delta=fixedRatio * height * 0.5f;
			
			cropPoints[0].x=width/2-delta;
			cropPoints[0].y=0;
			cropPoints[1].x=width/2-delta;
			cropPoints[1].y=height;
			cropPoints[2].x=width/2+delta;
			cropPoints[2].y=height;
			cropPoints[3].x=width/2+delta;
			cropPoints[3].y=0;
		}
		
		redraw();
	}
	
	/**
	 * Mutable point; clone builds a new CropPoint directly instead of going through Object.clone.
	 */
	public static class CropPoint
	{
		public float x=0;
		public float y=0;
		
		@Override
		public Object clone()
		{
			return new CropPoint(x, y);
		}
		
		public CropPoint()
		{
			
		}
		
		public CropPoint(float x1, float y1)
		{
			x=x1; y=y1;
		}
	}	
}

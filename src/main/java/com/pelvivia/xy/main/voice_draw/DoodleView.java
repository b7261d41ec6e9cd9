/*
 * Custom view that turns touches into shapes drawn onto an offscreen bitmap, which onDraw then
 * copies to the screen. A press creates a shape chosen by actionType through setCurAction, and
 * moves extend it through curveTo. On release, drag sets the shape's end, the shape is drawn once
 * more onto the bitmap and it moves to doneShapes. Undo and redo shift shapes between doneShapes
 * and undoneShapes and repaint the bitmap from the page image in baseBitmap plus every done shape.
 * Each page has a file: loadBitmap paints its saved image onto the bitmap, saveBitmap writes a
 * snapshot back on a background thread, and touches are ignored until setDoodleOpen(true).
 */
package com.pelvivia.xy.main.voice_draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelvivia.xy.main.common.AppInfoUtils;
import com.pelvivia.xy.main.common.FileUtil;
import com.pelvivia.xy.main.common.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DoodleView extends View
{
	/**
	 * 绘制模式
	 */
	public static final int MODE_DRAW  = 1;

	/**
	 * 橡皮擦模式
	 */
	public static final int MODE_ERASE = 2;


	/**
	 * 不同的操作对应不同类型的shape,如画线，画点，画矩形，画圆
	 */
	public enum ActionType
	{
		Point, Path, Line, Rect, Circle, FillecRect, FilledCircle, Eraser
	}
	
	float lastX;
	float lastY;
	

	/**
	 * Decoded image of the current page's saved file, or null; undo and redo repaint it beneath
	 * the shapes.
	 */
	private Bitmap baseBitmap = null;
	/**
	 * Draws onto bitmap; it can hold no bitmap at all if allocation failed twice in onSizeChanged.
	 */
	private Canvas canvas = null;
	private Bitmap bitmap = null; // 刻有此页所有路径的位图
	private Paint paint = null;  // 绘制位图的画笔

	private int color = Color.RED; // 当前画笔颜色
	private int mode = MODE_DRAW; // 默认为绘制模式
	private int brushSize = 5; // 默认画笔尺寸
	
	private boolean doodleEnabled = false;
	
	/**
	 * 存储当前正在绘制的Shape
	 */
	private Shape currentShape = null;
	
	/**
	 * 存储已经确定完成的Shape
	 */
	private List<Shape> doneShapes = null;
	
	/**
	 * 存储撤销的Shape, doneShapes在撤销时减少一个Shape，并把它放到undoneShapes中
	 */
	private List<Shape> undoneShapes = null;
	
	private final float minDistance = 4; // 小于此值的move事件不识别
	
	
	private ActionType actionType = ActionType.Path; // 默认为Path模式
	
	private String filePath;
	private int page = 0;
	

	public DoodleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public DoodleView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}


	public DoodleView(Context context)
	{
		super(context);
		init();
	}

	private void init() {
		setFocusable(true);
		paint = new Paint(Paint.DITHER_FLAG);
		paint.setAntiAlias(true);
		doneShapes = new ArrayList<Shape>();
		undoneShapes = new ArrayList<Shape>();
	}


	public void setPath(String path) {
		filePath = path;
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		
		try {
			// ARGB_4444 keeps transparency at half the memory of ARGB_8888; on OutOfMemoryError
			// the collector is run and allocation is tried once more.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
			canvas = new Canvas(bitmap);
		} catch (OutOfMemoryError err) {
			System.gc();
			System.runFinalization();
			
			try {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
				canvas = new Canvas(bitmap);
			} catch (OutOfMemoryError err2) {
				// After a second failure the canvas has no bitmap, and bitmap keeps whatever it
				// held before.
				canvas = new Canvas();
			}
		}

		// A new bitmap starts blank, so the page image is painted onto it again.
		loadBitmap(filePath);
	}


	@Override
	public void onDraw(Canvas canvas)
	{
		if (currentShape != null) {
			// The shape in progress is painted onto the offscreen bitmap, not the screen canvas,
			// and this happens on every redraw while the finger is down.
			currentShape.draw(this.canvas);
		}
		
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, 0, 0, paint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		
		// 取消或禁用时返回false，不处理touch事件
		if (action == MotionEvent.ACTION_CANCEL) {
			return false;
		}

		if (!doodleEnabled) {
			return false;
		}
		
		// Raw coordinates are screen-based. y is shifted by screen height minus view height, which
		// treats the view as sitting at the bottom of the screen, and x is not shifted at all.
		float x = event.getRawX();
		float rawY = event.getRawY();

		// 将绝对坐标转化为相对于本视图的坐标
		float offsetY = AppInfoUtils.getScreenHeight(getContext()) - getHeight();
		float y = rawY - offsetY;
		
		switch (action)
		{
			// 按下
			case MotionEvent.ACTION_DOWN:
				
				LogUtil.log("DoodleView ACTION_DOWN");
				
				lastX = x;
				lastY = y;
				
				// Starts a new shape at the press point; lastX and lastY mark where the next move
				// is measured from.
				setCurAction(x, y);
				invalidate();
				
				break;
			
			// 移动
			case MotionEvent.ACTION_MOVE:
				
				LogUtil.log("DoodleView ACTION_MOVE");

				float dx = Math.abs(x - lastX);
				float dy = Math.abs(y - lastY);
				// A move counts only once it reaches 4 px on x or exceeds 4 px on y. Smaller moves
				// leave lastX and lastY unchanged, so 3 px steps add up until their sum crosses
				// the threshold.
				if (dx >= minDistance || dy > minDistance)
				{
					// Covers a move that arrives with no shape in progress; the shape then starts
					// at the current point.
					if (currentShape == null) {
						setCurAction(x, y);
					}
					// Adds a quadratic segment with the previous point as control and the midpoint
					// toward the new point as end, which smooths the path; only PathShape acts on
					// it.
					currentShape.curveTo(lastX, lastY, (lastX + x) / 2, (lastY + y) / 2);

					lastX = x;
					lastY = y;
				}
				
				invalidate();
				
				break;
			
			// 拖动结束
			case MotionEvent.ACTION_UP:
				
				LogUtil.log("DoodleView ACTION_UP");
				
				if (currentShape != null) {
					// Line, rectangle and circle shapes get their end point only here, from the
					// last accepted move point rather than the release position.
					currentShape.drag(lastX, lastY);
					// The shape is drawn onto the bitmap once more, so it stays there after
					// currentShape is cleared.
					currentShape.draw(canvas);
					doneShapes.add(currentShape);
				}

				invalidate();
				
				currentShape = null;
				
				break;
			
		}
		
		return super.onTouchEvent(event);
	}
	

	public boolean isDoodleEnabled() {
		return doodleEnabled;
	}

	// 设置涂鸦编辑是否可用, 可用时接收触摸事件
	public void setDoodleOpen(boolean enabled) {
		doodleEnabled = enabled;
	}
	
	/**
	 * Each type gets its own Shape. Brush size is converted from dp to pixels when the shape is
	 * created, so a later setSize does not change a shape already begun; Point ignores size.
	 */
	public void setCurAction(float x, float y)
	{
		switch (actionType)
		{
			case Point:
				currentShape = new PointShape(x, y, color);
				break;
				
			case Path:
				// Path keeps the current mode, so MODE_ERASE set through setMode makes a path
				// erase too; the last argument is the eraser width, 15 dp.
				currentShape = new PathShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color, mode, AppInfoUtils.dip2px(getContext(), 15));
				break;
				
			case Line:
				currentShape = new LineShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color);
				break;
						
			case Rect:
				currentShape = new RectStrokeShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color);
				break;
				
			case Circle:
				currentShape = new CircleStrokeShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color);
				break;

			case FillecRect:
				currentShape = new FilledRectShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color);
				break;

			case FilledCircle:
				currentShape = new FilledCircleShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color);
				break;

			case Eraser:
				// Eraser always erases, whatever the mode.
				currentShape = new PathShape(x, y, AppInfoUtils.dip2px(getContext(), brushSize), color, MODE_ERASE, AppInfoUtils.dip2px(getContext(), 15));
				break;
				
			default:
				break;
		}
	}
	
	
	public void setColor(String colorString)
	{
		// Color.parseColor throws IllegalArgumentException for strings it cannot read.
		color = Color.parseColor(colorString);
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getColor()
	{
		return color;
	}

	/**
	 * Size is in dp and takes effect when the next shape is created.
	 */
	public void setSize(int size)
	{
		brushSize = size;
	}

	public int getSize()
	{
		return brushSize;
	}
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getMode() {
		return mode;
	}
	
	
	// 供外部设置ActionType
	public void setType(ActionType type)
	{
		actionType = type;
	}

	
	public void undo()
	{
		if (bitmap == null) {
			return;
		}
		
		int count = doneShapes.size();
		if (count >= 1) {
			
			// 把最后一个Shape放进undoneShapes，并从doneShapes中删去
			undoneShapes.add(0, doneShapes.get(count - 1));
			doneShapes.remove(count - 1);
			
			if (baseBitmap != null) {
				
				// The bitmap is cleared and repainted from the page image and the remaining
				// shapes, because drawn pixels cannot be removed one shape at a time.
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
				canvas.setBitmap(bitmap);
				canvas.drawBitmap(baseBitmap, 0, 0, paint);
				
			}
			else {
				
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
				canvas.setBitmap(bitmap);
				
			}
			

			
			for (Shape shape : doneShapes) {
				shape.draw(canvas);
			}

			invalidate();
		}
	}
	
	
	public void redo()
	{
		if (bitmap == null) {
			return;
		}

		if (undoneShapes.size() >= 1)
		{
			// 把undoneShape的第一个Shape放进doneShapes，并从撤销集合删去
			doneShapes.add(undoneShapes.get(0));
			undoneShapes.remove(0);
			
			if (baseBitmap != null) {
				
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
				canvas.setBitmap(bitmap);
				canvas.drawBitmap(baseBitmap, 0, 0, paint);
				
			}
			else {
				
				bitmap.eraseColor(Color.argb(0, 0, 0, 0));
				canvas.setBitmap(bitmap);
				
			}
			
			
			for (Shape shape : doneShapes) {
				shape.draw(canvas);
			}

			invalidate();
		}
	}
	
	
	/**
	 * Drops undo and redo history and the loaded page image and wipes the bitmap; the saved file
	 * is left alone.
	 */
	public void clear() {

		doneShapes.clear();
		undoneShapes.clear();
		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
		
		if (canvas != null && bitmap != null) {
			
			bitmap.eraseColor(Color.argb(0, 0, 0, 0));
			canvas.setBitmap(bitmap);
			
		}
		
		
		invalidate();
	}

	
	// 清空本页全部涂鸦，包括文件
	public void discard() {

		clear();

		FileUtil.deleteRecursively(filePath); // 删除该图片文件

		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
	}

	// 删除所有Bitmap
	public void recycleBitmaps() {
		// Both bitmaps are recycled and the canvas is dropped. After this, undo, redo and
		// saveBitmap return early until onSizeChanged creates a new bitmap.
		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			canvas = null;
			baseBitmap.recycle();
			baseBitmap = null;
		}

		if (bitmap != null && !bitmap.isRecycled()) {
			canvas = null;
			bitmap.recycle();
			bitmap = null;
		}
	}


	// 打开另一页时，设置该页的路径并加载涂鸦图像
	public void loadPage(int pageNum, String filePath) {

		page = pageNum;
		this.filePath = filePath;

		// 加载pageNum页的涂鸦图像
		loadBitmap(filePath);
	}


	public void loadBitmap(String filePath) {

		// The previous page's image is released; the one decoded here stays for undo and redo.
		if (baseBitmap != null && !baseBitmap.isRecycled()) {
			baseBitmap.recycle();
			baseBitmap = null;
		}

		// 加载涂鸦的Bitmap
		if (FileUtil.isFileExists(filePath)) {

			// RGB_565 uses half the memory of ARGB_8888 and has no alpha channel, so the saved
			// image decodes as opaque.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;

			try {
				// decodeFile returns null when the file cannot be decoded, and the drawing below
				// is then skipped.
				baseBitmap = BitmapFactory.decodeFile(filePath, opt);
			} catch (OutOfMemoryError err) {
				if (baseBitmap != null && !baseBitmap.isRecycled()) {
					baseBitmap.recycle();
					baseBitmap = null;
				}
			}

			// 将涂鸦图像缩放绘制到整个canvas上
			if (baseBitmap != null) {

				// Rebinds the canvas to the current bitmap and stretches the page image over the
				// whole canvas, whatever size it was saved at, on top of what the bitmap already
				// holds.
				canvas.setBitmap(bitmap);
				RectF rf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
				canvas.drawBitmap(baseBitmap, null, rf, paint);

			}
		}

		invalidate();
	}



	/**
	 * 保存绘制的线条到图片
	 */
	public void saveBitmap(String filePath) {

		// Nothing is written unless at least one shape was finished on this page, so a page with
		// only its loaded image keeps its file as it is.
		if (doneShapes.size() < 1) {
			return;
		}
		// 若bitmap已被回收，则直接返回

		if (bitmap == null) {
			return;
		}

		FileOutputStream stream;

		try {
			// A copy is compressed, so the background thread works on a snapshot while the view
			// keeps drawing on the live bitmap.
			final Bitmap temp = bitmap.copy(Bitmap.Config.ARGB_4444, false);
			if (!(new File(filePath)).exists()) {
				File file = new File(filePath);
				// Creates missing parent folders before the stream is opened.
				file.getParentFile().mkdirs();
			}

			// The stream is opened on the calling thread, so a FileNotFoundException is caught
			// below; writing and closing happen on the new thread.
			stream = new FileOutputStream(filePath);

			new Thread(new Runnable() {
				public void run() {
					try {
						if (temp != null && !temp.isRecycled()) {

							// PNG is lossless, so the quality value is ignored.
							temp.compress(Bitmap.CompressFormat.PNG, 10, stream);

							try {
								stream.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}

							try {
								stream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// The copy is recycled after writing, because only this thread refers
							// to it.
							if (!temp.isRecycled()) {
								temp.recycle();
							}

						}
					} catch (OutOfMemoryError err) {

					} catch (Exception ex) {

					}
				}
			}).start();

		} catch (IOException e) {

			e.printStackTrace();
		} catch (OutOfMemoryError error) {
		}
	}
	
}

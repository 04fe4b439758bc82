/*
 * Animates six image points in a looping frame sequence while a connection is marked active, and
 * shows all of them in the first image while inactive. setConnectionActive starts or stops a
 * Runnable that redraws the points from a frame table and reposts itself on the view's Handler.
 * Attach and detach callbacks pause and resume that loop without changing the active flag.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenratra.vpn.R;

public class ConnectionProgressBar extends LinearLayout {
	
	private Handler mHandler = new Handler();
	private long mStartTime;
	private static final long ANIMATION_DURATION = 2000;
	private static final long ANIMATION_FPS = 5;
	private static int[] imgList = {R.drawable.point1,R.drawable.point2,R.drawable.point3,R.drawable.point4};
	private ImageView[] mPoints = new ImageView[6];
	/**
	 * Starts true so that init's call to setConnectionActive(false) sees a change and runs the
	 * reset branch.
	 */
	private boolean mSyncActive = true;
	private int mProgressStep = 0;

	/**
	 * Each row is one frame and each entry picks the imgList image for the matching point; the 3
	 * shifts one point right per row.
	 */
	private static int[][] statesList = { { 3, 0, 0, 0, 0, 0 }, { 2, 3, 0, 0, 0, 0 }, { 1, 2, 3, 0, 0, 0 },
			{ 0, 1, 2, 3, 0, 0 }, { 0, 0, 1, 2, 3, 0 }, { 0, 0, 0, 1, 2, 3 }, { 0, 0, 0, 0, 1, 2 }, { 0, 0, 0, 0, 0, 1 } };
	
	public ConnectionProgressBar(Context context) {
		super(context);
		init();
	}

	public ConnectionProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ConnectionProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init(){
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.connect_progress, this);
		mPoints[0] = (ImageView) findViewById(R.id.progress_btn1);
		mPoints[1] = (ImageView) findViewById(R.id.progress_btn2);
		mPoints[2] = (ImageView) findViewById(R.id.progress_btn3);
		mPoints[3] = (ImageView) findViewById(R.id.progress_btn4);
		mPoints[4] = (ImageView) findViewById(R.id.progress_btn5);
		mPoints[5] = (ImageView) findViewById(R.id.progress_btn6);

		setConnectionActive(false);

	}

    /**
     * Does nothing when the state is unchanged, so repeated calls never start a second loop.
     */
    public void setConnectionActive(boolean activity) {
    	if(mSyncActive != activity){
			mSyncActive = activity;
			mStartTime = System.currentTimeMillis();

			if(!activity){
				mHandler.removeCallbacks(mRotator);
				for(int i = 0; i < mPoints.length; i++) {
					mPoints[i].setImageResource(imgList[0]);
				}
				mProgressStep = 0;
			}else{
				mRotator.run();
			}
    	}
    }

	private Runnable mRotator = new Runnable() {
		@Override
		public void run() {
			for(int i = 0; i < mPoints.length; i++) {
				// With mProgressStep 2, row {1,2,3,0,0,0} gives points 0 to 2 images 1, 2 and 3 of
				// imgList and the rest image 0.
				mPoints[i].setImageResource(imgList[statesList[mProgressStep][i]]);
			}
			mProgressStep++;
			// Wraps to the first frame after row 7.
			if(mProgressStep >= statesList.length){
				mProgressStep = 0;
			}

			// Reposts itself every 200 ms until removeCallbacks cancels it.
			mHandler.postDelayed(mRotator, 200);
		}
	};


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Picks the animation up again where onDetachedFromWindow stopped it.
		if(mSyncActive){
			// Clears any pending post first so two loops can't run at once.
			mHandler.removeCallbacks(mRotator);
			mRotator.run();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Leaves mSyncActive unchanged, so onAttachedToWindow can resume the loop.
		mHandler.removeCallbacks(mRotator);
		super.onDetachedFromWindow();
	}

    public boolean isSyncActive() {
    	return mSyncActive;
    }
    
}

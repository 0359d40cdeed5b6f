/*
 * Steps the welcome screen's loading animation. Each run reads activity.counter, shows the frame
 * for that step, advances the counter and schedules a new WelcomeTimerTask 300 ms later on the
 * activity's timer, which keeps the chain going. Step 3 additionally handles first launch by
 * calling clearFirstLaunch and resolveCountryCode. A counter of 7 calls checkServerVersion and
 * schedules nothing further.
 */
package com.valtarix.mobietalkie.act;

import com.valtarix.mobietalkie.R;

//加载提示动画,每300毫秒切换一帧
final class LoadingAnimationRunnable implements Runnable
{
	private WelcomeActivity activity;
	
	LoadingAnimationRunnable(WelcomeActivity welcomeActivity)
	{
		this.activity = welcomeActivity;
	}
	
	public final void run()
	{
		switch ( this.activity.counter )
		{
			case 0:
				// Step 0 only delays; no frame is drawn before the first 300 ms pass.
				this.activity.counter += 1;
				this.activity.timer.schedule( new WelcomeTimerTask(this.activity), 300L );
				break;
				
			case 1:
				this.activity.loadingText.setBackgroundResource( R.drawable.loading1 );
				this.activity.counter += 1;
				this.activity.timer.schedule( new WelcomeTimerTask(this.activity), 300L );
				break;
				
			case 2:
				this.activity.loadingText.setBackgroundResource( R.drawable.loading2 );
				this.activity.counter += 1;
				this.activity.timer.schedule( new WelcomeTimerTask(this.activity), 300L );
				break;
				
			case 3:
				this.activity.loadingText.setBackgroundResource( R.drawable.loading3 );
				
				if ( this.activity.firstLaunch )
				{
					WelcomeActivity.clearFirstLaunch( this.activity );
					this.activity.resolveCountryCode();
				}
				
				this.activity.counter += 1;
				this.activity.timer.schedule( new WelcomeTimerTask(this.activity), 300L );
				break;
				
			// This case schedules no timer task, so the animation chain stops here.
			case 7:
				WelcomeActivity.checkServerVersion( this.activity );
				break;
		}
		
		// After step 3 the counter reaches 4 and is reset to 1, so frames cycle 1, 2, 3, 1, and so
		// on. Values with no case, such as 5, end the chain because nothing is scheduled.
		if ( this.activity.counter == 4 )
		{
			this.activity.counter = 1;
		}
	}
}

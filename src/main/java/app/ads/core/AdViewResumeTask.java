/*
 * Wraps the resume call on an ad view's delegate in a Runnable; an IllegalStateException from that
 * call is logged under the tag "BaseAdView.resume" instead of propagating.
 */
package app.ads.core;

import reporting.ExceptionLogger;

/**
 * Task that resumes the BaseAdView instance.
 */
public final class AdViewResumeTask implements Runnable{
	
	public final BaseAdView adView;
	
	public AdViewResumeTask(BaseAdView adView){
		this.adView = adView;
	}

	@Override
	public final void run() {
		try{
			adView.delegate.resume();
		}
		catch(IllegalStateException e){
			ExceptionLogger.getInstance(adView.getContext())
			  .logException(e, "BaseAdView.resume");
		}
		
	}

}

/*
 * Passes fetched TrackMetadata for its item to owner.showTrackInfo.
 */
package com.sytabex.musikpopsunda;

final class TrackLoadListener implements HtmlFetchTask.LoadCallback {
     final Audio272266 owner;
     final AudioItem item;
         
     TrackLoadListener(Audio272266 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onLoaded(TrackMetadata metadata) {
            owner.showTrackInfo(this.item, metadata);
        }

        @Override
        public final void onError(String source, int errorCode) {
	    // Only error codes -3 and -1 store the source in owner.lastBadHtml; every other code is
	    // ignored.
	    switch (errorCode) {
	        case -3:
		    case -1:
				owner.lastBadHtml = source;
				break;
			default:
				break;
		}
           
       }
   }

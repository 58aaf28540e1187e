/*
 * Draws an animated pulse at one position on a Google Map with up to three circles, whose radii
 * and fill alpha step through fixed frame tables. The outer circle loops through 25 frames, one
 * every 80 ms via a CountDownTimer, scaling each table radius by radiusMeters. At frame 8 it
 * starts a ring circle that plays 17 frames once and removes itself, and at frame 13 an inner
 * circle that plays 12 frames once. stop sets the shared stopped flag, which ends the outer loop
 * at its next frame, and swaps the pulse for a static circle.
 */
package mx.org.solbevik.denuemv.map;

import android.graphics.Color;
import android.os.CountDownTimer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class PulseMarker {

    /**
     * Read by showFrame and by the outer timer's onFinish; once it is true, the outer loop does
     * not continue.
     */
    public Boolean stopped = false;

    GoogleMap map;
    Circle pulseCircle;
    Circle ringCircle;
    Circle innerCircle;
    int radiusMeters;

    LatLng position;

    /**
     * Each entry is a two-digit hex alpha prefixed to the 4FC3F7 colour, so index 0 gives
     * #554FC3F7. Each alpha table has as many entries as its radius table (25, 17 and 12), since
     * both are read with the same index.
     */
    private static final String[] fillAlphaHex = {"55","50","45","40","35","30","27","25","27","28","29","30","31","32","35","37","38","40","41","43","44","46","48","49","50"};
    private static final String[] outerAlphaHex = {"95","85","75","65","55","45","35","25","21","19","17","15","13","11","09","07","05"};
    private static final String[] innerAlphaHex = {"95","85","75","65","55","45","35","25","20","18","16","15"};

    /**
     * Multiplied by radiusMeters before use, so with a radius of 2 the first frame's 800 becomes
     * 1600 m.
     */
    private static final double[] outerRadii = {800d, 833.33d, 866.66d, 900d, 933.33d, 966.66d, 983.33d, 1000d,
            993.33d, 986.66d, 980d, 973.33d, 966.66d, 960d, 953.33d, 946.66d,
            933.33d, 916.66d, 900d, 883.33d, 866.66d, 860d, 853.33d, 843.33d, 833.33d
    };
    /**
     * Ring and inner frames start at 0, so each new circle grows out from the center.
     */
    private static final double[] ringRadii = {0d, 133.33d, 266.66d, 400d, 533.33d, 666.66d, 800d, 866.66d,
            900d, 916.66d, 933.33d, 950d, 966.66d, 983.33d, 1000d, 1000d,
            1000d
    };
    private static final double[] innerRadii = {0d, 133.33d, 266.66d, 400d, 533.33d, 666.66d, 800d, 866.66d,
            900d, 933.33d, 966.66d, 1000d
    };

    public PulseMarker(GoogleMap map, LatLng pos, int radius) {

        // With a null map no circle is added and the fields stay null, so no animation starts.
        if(map==null){
            return;
        }

        this.map = map;
        this.position = pos;
        this.pulseCircle = map.addCircle(new CircleOptions()
            .center(this.position)
            .radius(0.0)
            .strokeWidth(0.0F)
            .fillColor(Color.parseColor("#224FC3F7"))
        );
        // showFrame(0) runs before radiusMeters is assigned; this works because the timer reads
        // radiusMeters only in onFinish, 80 ms later.
        showFrame(0);
        this.radiusMeters = radius;
    }

    private void showFrame(int index) {

        if(pulseCircle == null){
            return;
        }

        // After stop(), the pending frame in animateOuter ends the loop without touching the
        // replacement circle, so no stopped pulse gets here.
        if(this.stopped && index == 8){
            return;
        }

        String fillColorHex = "#" + fillAlphaHex[index] + "4FC3F7";
        animateOuter(Color.parseColor(fillColorHex), index);

        // A ring is created only when none is running. The previous ring lasts 17 frames from
        // frame 8, which is about the rest of the 25-frame cycle, so each cycle normally gets a
        // fresh ring.
        if(index == 8 && this.ringCircle == null){
            this.createRingCircle();
            startRing(0);
        }

        // Likewise for the inner circle: its 12 frames starting at frame 13 end near the end of
        // the cycle.
        if(index == 13 && this.innerCircle == null){
            this.createInnerCircle();
            startInner(0);
        }
    }

    private void animateOuter(final int fillColor, final int index) {

        // An 80 ms countdown with a 1000 ms interval acts as a one-shot delay, and only onFinish
        // does work.
        new CountDownTimer(80, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {

                // Checking stopped here as well as in showFrame stops the frame that was already
                // scheduled when stop ran, even though stop puts a new non-null pulseCircle in
                // place.
                if(pulseCircle != null && !stopped){
                    pulseCircle.setFillColor(fillColor);
                    pulseCircle.setRadius(outerRadii[index] * radiusMeters);
                    // After the last frame (index 24) the loop wraps to 0, so the outer pulse
                    // repeats until it is stopped.
                    showFrame(index == outerRadii.length -1 ? 0 : index+1);
                }
            }
        }.start();
    }

    private void startRing(int index){
        if(ringCircle != null){
            String ringColorHex = "#" + outerAlphaHex[index] + "4FC3F7";
            animateRing(Color.parseColor(ringColorHex), index);
        }
    }

    private void animateRing(final int borderColor, final int index) {

        new CountDownTimer(80, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {

                ringCircle.setFillColor(borderColor);
                ringCircle.setRadius((ringRadii[index]) * radiusMeters);

                // Advances while frames remain; after the last one the ring is removed and nulled,
                // so showFrame can create a new one in the next cycle.
                if (ringRadii.length-1 > index) {
                    PulseMarker.this.startRing(index + 1);
                } else {
                    ringCircle.remove();
                    ringCircle = null;
                }
            }
        }.start();
    }

    private void startInner(int index){
        if(innerCircle != null){
            String innerColorHex = "#" + innerAlphaHex[index] + "4FC3F7";
            animateInner(Color.parseColor(innerColorHex), index);
        }
    }

    private void animateInner(final int borderColor, final int index) {

        new CountDownTimer(80, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {

                innerCircle.setFillColor(borderColor);
                innerCircle.setRadius((innerRadii[index]) * radiusMeters);

                // Same ending as the ring: nulling innerCircle lets frame 13 of a later cycle
                // create a fresh inner circle.
                if (innerRadii.length-1 > index) {
                    PulseMarker.this.startInner(index + 1);
                } else {
                    innerCircle.remove();
                    innerCircle = null;
                }
            }
        }.start();
    }

    private void createRingCircle(){
        // Centered on the pulse circle's current center, so it relies on pulseCircle existing when
        // showFrame calls it.
        this.ringCircle = map.addCircle(new CircleOptions()
                .center(this.pulseCircle.getCenter())
                .radius(0.0)
                .strokeWidth(0.0F)
                .strokeColor(Color.parseColor("#4FC3F7"))
                .fillColor(Color.parseColor("#224FC3F7"))
        );
    }

    private void createInnerCircle(){
        this.innerCircle = map.addCircle(new CircleOptions()
                .center(this.pulseCircle.getCenter())
                .radius(0.0)
                .strokeWidth(0.0F)
                .strokeColor(Color.parseColor("#4FC3F7"))
                .fillColor(Color.parseColor("#224FC3F7"))
        );
    }

    public void stop(){
        // stopped is set first so a pending outer timer does nothing; ring and inner animations
        // already running keep going until their last frame.
        stopped = true;
        pulseCircle.remove();
        pulseCircle = null;

        // The replacement is a fixed 3000 m circle at the original position, independent of
        // radiusMeters.
        pulseCircle = map.addCircle(new CircleOptions()
                .center(this.position)
                .radius(3000.0)
                .strokeWidth(0.0F)
                .fillColor(Color.parseColor("#224FC3F7"))
        );

    }

}

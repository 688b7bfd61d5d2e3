/*
 * Builds one position event from a batch of NMEA sentences by merging RMC, GGA and GLL data. A GGA
 * position always replaces any earlier one, while RMC and GLL positions only fill the gap when
 * none has been found yet. Each GGA stores its satellite count in a static field, and RMC handling
 * adds that count as thousands to the course. An RMC therefore uses whatever count the most recent
 * GGA left, which may come from an earlier batch.
 */
package com.garsara.util.classUtil;

import android.util.Log;

import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.GLLSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.Sentence;
import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.FaaMode;
import net.sf.marineapi.nmea.util.GpsFixQuality;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;
import net.sf.marineapi.provider.PositionProvider;
import net.sf.marineapi.provider.event.PositionEvent;

public class NmeaPositionProvider extends PositionProvider {

    /**
     * Static, so it is shared by every instance and keeps the count between batches.
     */
    public static int sat = 0;

    public NmeaPositionProvider(SentenceReader sr) {
        super(sr);
    }

    @Override
    protected PositionEvent createProviderEvent() {

        // Speed falls back to zero when the batch has no RMC, while the other fields stay null.
        Double speed = 0d;
        Double hdt = null;
        Position p = null;
        Date date = null;
        Time time = null;
        FaaMode mode = null;
        GpsFixQuality fix = null;

        for (Sentence s : getSentences()) {

            if (s instanceof RMCSentence) {

                RMCSentence rmc = (RMCSentence) s;
                speed = rmc.getSpeed();
                // satellite count is packed into the thousands of the course value
                try {
                    // For example, a course of 123.4 with 7 satellites gives 7123.4.
                    hdt = rmc.getCourse()+(sat*1000d);
                } catch (DataNotAvailableException e) {
                    // a receiver that is not moving leaves the course empty
                    hdt = sat*1000d;
                }
                date = rmc.getDate();
                time = rmc.getTime();
                mode = rmc.getMode();

                // Keeps a GGA position seen earlier in the batch, since GGA carries fix quality as
                // well.
                if (p == null) {
                    p = rmc.getPosition();
                }
            } else if (s instanceof GGASentence) {

                GGASentence gga = (GGASentence) s;
                p = gga.getPosition();
                fix = gga.getFixQuality();
                sat = gga.getSatelliteCount();
                Log.d("NMEA","Satellite : "+gga.getSatelliteCount());

            } else if (s instanceof GLLSentence) {

                GLLSentence gll = (GLLSentence) s;
                if (p == null) {
                    p = gll.getPosition();
                }
            }

        }

        return new PositionEvent(
                this, p, speed, hdt, date, time, mode, fix);
    }
}

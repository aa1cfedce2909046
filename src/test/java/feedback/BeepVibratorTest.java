package feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/** The scan beep, BeepVibrator playing its sound in normal ringer mode and staying quiet otherwise. */
@RunWith(RobolectricTestRunner.class)
public class BeepVibratorTest {

    private Activity activity;
    private AudioManager audio;

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(150, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    private static MediaPlayer playerOf(BeepVibrator beeper) throws Exception {
        Field field = BeepVibrator.class.getDeclaredField("player");
        field.setAccessible(true);
        return (MediaPlayer) field.get(beeper);
    }

    @Test
    public void beepsInNormalRingerMode() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        BeepVibrator beeper = new BeepVibrator(activity);
        beeper.playFeedback();

        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(playerOf(beeper)).getState());
        assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
        beeper.close();
        assertNull(playerOf(beeper));
    }

    @Test
    public void staysQuietWhenTheRingerIsSilent() throws Exception {
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        BeepVibrator beeper = new BeepVibrator(activity);
        beeper.playFeedback();

        assertNull(playerOf(beeper));
    }
}

// Stand-in for the device's media player (Robolectric's MediaPlayer plays only media it is told about): it reads a WAV file's header for its length.
package host;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A WAV sound (the app's beep) plays for as long as its data lasts; any other format cannot be played. */
@Implements(MediaPlayer.class)
public class HostAudio extends ShadowMediaPlayer {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        new FileInputStream(fd).getChannel().read(header, offset);
        if (header.position() < 44 || header.getInt(0) != 0x46464952 || header.getInt(8) != 0x45564157) {
            throw new IOException("not a WAV sound");
        }
        // the byte rate is the header's field at 28; the sound's data follows the 44-byte header
        addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo((int) ((length - 44) * 1000 / header.getInt(28)), 0));
        super.setDataSource(fd, offset, length);
    }
}

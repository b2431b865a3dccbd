// Stand-in for the Processing Sound library's SoundFile, which no registry serves here.
// Sound output is a device: this plays the file through javax.sound.sampled where the machine
// has a sound device and stays silent where it has none. Only the members the sketch calls.
package processing.sound;

import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;

import processing.core.PApplet;

public class SoundFile {
  private final byte[] data;

  // loads the file through the sketch, so a missing one is reported as the sketch's loads do
  public SoundFile(PApplet parent, String path) {
    data = parent.loadBytes(path);
  }

  public void play() {
    if (data == null)
      return;
    try {
      AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
      Clip clip = AudioSystem.getClip();
      clip.addLineListener(e -> {
        if (e.getType() == LineEvent.Type.STOP)
          clip.close();
      });
      clip.open(in);
      clip.start();
    } catch (Exception | LinkageError e) {
      // no sound device: stay silent
    }
  }
}

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** A test that starts the sketch in a folder of its own and closes it afterwards. */
abstract class SketchTest {
  @TempDir
  Path dir;
  Player p;

  @AfterEach
  void stop() throws Exception {
    if (p != null)
      p.stop();
  }

  String messageTitle() {
    return ((gameoflogic.Message) p.state()).title;
  }
}

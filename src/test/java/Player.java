import java.awt.Component;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch in its own folder and drives it as a player does: it posts Processing's
 * mouse and key events at logical coordinates and waits for frames before it reads the state.
 */
class Player {
  /** The sketch, but quitting is recorded instead of ending the test run. */
  static class Game extends gameoflogic {
    volatile boolean quitHanded;
    volatile boolean exitCalled;

    public void restate(State s) {
      if (s == null)
        quitHanded = true;
      else
        super.restate(s);
    }

    public void exit() {
      exitCalled = true;
    }
  }

  /** Counts the frames the sketch has finished and runs the test's calls, on its animation thread. */
  public static class Frames {
    final AtomicInteger count = new AtomicInteger();
    final Queue<Runnable> calls = new ConcurrentLinkedQueue<Runnable>();

    public void post() {
      for (Runnable r; (r = calls.poll()) != null;)
        r.run();
      count.incrementAndGet();
    }
  }

  final Game g = new Game();
  final Path dir;
  final Frames frames = new Frames();

  Player(Path dir) {
    this.dir = dir;
  }

  /** Starts the sketch in dir, with the solved ids given written to its progress file first. */
  static Player start(Path dir, String... solved) throws Exception {
    if (solved.length != 0)
      Files.writeString(dir.resolve(".gameoflogic"), "{\"solved\": [\"" + String.join("\", \"", solved) + "\"]}");
    Player p = new Player(dir);
    PApplet.runSketch(new String[] { "--sketch-path=" + dir, "gameoflogic" }, p.g);
    long end = System.currentTimeMillis() + 30000;
    while (p.g.state == null || p.g.frameCount < 2) {
      if (System.currentTimeMillis() > end)
        throw new IllegalStateException("the sketch did not start");
      Thread.sleep(20);
    }
    p.g.registerMethod("post", p.frames);
    p.waitFrames(2);
    return p;
  }

  void waitFrames(int n) throws InterruptedException {
    int target = frames.count.get() + n;
    long end = System.currentTimeMillis() + 10000;
    while (frames.count.get() < target) {
      if (System.currentTimeMillis() > end)
        throw new IllegalStateException("no frames");
      Thread.sleep(5);
    }
  }

  gameoflogic.State state() {
    return g.state;
  }

  /** Runs f on the sketch's animation thread, between two frames, and returns its result. */
  <T> T call(Supplier<T> f) throws InterruptedException {
    Object[] r = new Object[1];
    RuntimeException[] e = new RuntimeException[1];
    frames.calls.add(() -> {
      try {
        r[0] = f.get();
      } catch (RuntimeException x) {
        e[0] = x;
      }
    });
    waitFrames(2);
    if (e[0] != null)
      throw e[0];
    @SuppressWarnings("unchecked")
    T t = (T) r[0];
    return t;
  }

  /** Shows s as the program does when a state hands it on. */
  <S extends gameoflogic.State> S show(Supplier<S> s) throws InterruptedException {
    return call(() -> {
      S x = s.get();
      g.restate(x);
      return x;
    });
  }

  /** From the title: Start opens the hub. */
  gameoflogic.Hub hub() throws InterruptedException {
    click("Start");
    return (gameoflogic.Hub) state();
  }

  /** From the hub: two clicks on planet i open its problem set. */
  gameoflogic.ProblemSet planet(int i) throws InterruptedException {
    gameoflogic.Button b = state().buttons.get(i);
    click(b);
    click(b);
    return (gameoflogic.ProblemSet) state();
  }

  /** From a problem set: two clicks on the problem's button run it; its info pages are read. */
  gameoflogic.State run(String id) throws InterruptedException {
    return run(q -> q.id.equals(id));
  }

  gameoflogic.State run(Predicate<gameoflogic.Problem> which) throws InterruptedException {
    gameoflogic.ProblemSet set = (gameoflogic.ProblemSet) state();
    for (java.util.Map.Entry<gameoflogic.Button, gameoflogic.Problem> e : set.problems.entrySet())
      if (which.test(e.getValue())) {
        click(e.getKey());
        click(e.getKey());
        while (state() instanceof gameoflogic.Info && !(e.getValue() instanceof gameoflogic.ProblemInfo))
          click("Weiter");
        return state();
      }
    throw new AssertionError("no such problem");
  }

  /** Posts a mouse event at the logical point (x, y): the inverse of the sketch's transform. */
  void mouse(int action, float x, float y, int button) {
    float zoom = Math.min(g.width / 32, g.height / 19.285715f);
    int mx = Math.round((x - 16f) * zoom + 0.5f * g.width);
    int my = Math.round((y - 8.5f) * zoom + 0.5f * g.height);
    g.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, mx, my, button, 1));
  }

  /** A click at (x, y), as AWT gives it: the press sets mouseX and mouseY, the click follows the release. */
  void click(float x, float y) throws InterruptedException {
    for (int action : new int[] { MouseEvent.PRESS, MouseEvent.RELEASE, MouseEvent.CLICK })
      mouse(action, x, y, PConstants.LEFT);
    waitFrames(2);
  }

  /** The mouse moves to (x0, y0), then is dragged to (x1, y1). */
  void drag(float x0, float y0, float x1, float y1) throws InterruptedException {
    mouse(MouseEvent.MOVE, x0, y0, 0);
    mouse(MouseEvent.DRAG, x1, y1, PConstants.LEFT);
    waitFrames(2);
  }

  void click(gameoflogic.Button b) throws InterruptedException {
    click(b.x + 0.5f * b.w, b.y + 0.5f * b.h);
  }

  /** Clicks the first button of the current state whose label is label. */
  void click(String label) throws InterruptedException {
    click(button(label));
  }

  gameoflogic.Button button(String label) {
    for (gameoflogic.Button b : state().buttons)
      if (b.label.equals(label))
        return b;
    throw new AssertionError("no button '" + label + "' on " + state().getClass().getSimpleName());
  }

  void type(char c) throws InterruptedException {
    long now = System.currentTimeMillis();
    g.postEvent(new KeyEvent(null, now, KeyEvent.PRESS, 0, c, c));
    g.postEvent(new KeyEvent(null, now, KeyEvent.TYPE, 0, c, 0));
    g.postEvent(new KeyEvent(null, now, KeyEvent.RELEASE, 0, c, c));
    waitFrames(2);
  }

  void stop() throws InterruptedException {
    g.noLoop();
    g.getSurface().stopThread();
    // the window goes only after the last frame, which would otherwise draw on a closed window
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().equals("Animation Thread"))
        t.join(5000);
    Window w = SwingUtilities.getWindowAncestor((Component) g.getSurface().getNative());
    if (w != null)
      w.dispose();
  }
}

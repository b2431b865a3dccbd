/*
 * Runs a Processing sketch of logic exercises as a state machine. setup() declares operator
 * signatures, loads fonts, sounds, the saved Config and the translation table, then installs the
 * Title state. Mouse and key events are mapped into a 32-unit logical canvas and passed to the
 * current State, and the State it returns is installed by restate(). draw() repaints only when the
 * state is dirty or the window was resized. Formula trees are parsed from prefix strings, printed
 * through formatMark and formatFormula with the configured marks, and evaluated by Interpretation.
 * Problem objects, grouped into Planets on the Hub, build each exercise, and Config stores the
 * solved ids that unlock dependent problems.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.IntList;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {
  /**
   * Filled as a side effect of the Operator constructor, so it holds the operators declared below
   * once the class is initialised. filterFormula and the Formula(String) parser look node types up
   * here by their one-character symbol. A second operator with the same symbol would replace the
   * first in this map.
   */
  static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>(); 
  
  /**
   * Node-type token. Operators are compared by reference (==) throughout the program. symbol is
   * the character that Formula.toString writes and the parser reads back, so symbols have to stay
   * distinct.
   */
  static final class Operator {
    char symbol;
    
    Operator(char symbol) {
      this.symbol = symbol;
      operatorLookup.put(symbol, this);
    }          
  }
  
  /**
   * The symbol is a space and the signature is empty, with precedence 9. formatFormula passes it
   * as the outer operator at the top level. Because 9 exceeds every real precedence, an infix root
   * gets no brackets when precedence is honoured.
   */
  static final Operator opNIL      = new Operator(' '); 
  // primitives
  static final Operator opTrue = new Operator('T');
  static final Operator opFalse = new Operator('F');
  // individual constants
  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar = new Operator('x');
  static final Operator opIdentity = new Operator('=');
  // predicates
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation = new Operator('R');
  // sentences
  static final Operator opSentence = new Operator('p');
  static final Operator opNOT = new Operator('-');
  static final Operator opAND = new Operator('&');
  static final Operator opOR = new Operator('v');
  static final Operator opIFTHEN = new Operator('>');
  static final Operator opIF = new Operator('<');
  static final Operator opIFF = new Operator('#');
  static final Operator opXOR = new Operator('+');
  static final Operator opNAND = new Operator('^');
  static final Operator opNOR = new Operator('_');
  static final Operator opFORALL = new Operator('A');
  static final Operator opEXISTS = new Operator('E');
  static final Operator opIOTA = new Operator('i');  
  
  // meta nodes
  static final Operator opIndConstM = new Operator('b');
  static final Operator opIndVarM = new Operator('c');
  static final Operator opPredicateM = new Operator('B');
  static final Operator opRelationM = new Operator('C');
  static final Operator opSentenceM = new Operator('S');
  
  /**
   * Filled by declareOperators(). filterFormula checks the second character for '#' to learn
   * whether digits follow a symbol. The parser walks the remaining characters to learn how many
   * children to read and of which type.
   */
  static HashMap<Operator, String> signatures = new HashMap<Operator, String>();
  
  /**
   * Help sentence for each operator, built by initGuides() after Config exists because it embeds
   * the chosen truth-value marks. InterpretationTest and TruthTableTest show the sentence for the
   * current formula at difficulty 0.
   */
  HashMap<Operator, String> guides;
  /**
   * nFont is the regular face. eFont is the bold face chosen by the '<<emph>>' tag in textWriter
   * and used for titles.
   */
  PFont nFont, eFont;
  
  
  // integer pair, ordered lexicographically, lower indices have more priority
  class IntPair implements Comparable<IntPair> {
    int first;
    int second;
    
    IntPair(int f, int s) {
      first = f;
      second = s;
    }
    
    /**
     * Returns the difference of the first components, or of the second components on a tie. For
     * example, (1,3) against (1,5) gives -2, and (2,0) against (1,9) gives 1 from the first
     * components alone.
     */
    public int compareTo(IntPair o) {
      int x = first - o.first;
      return x == 0 ? second - o.second : x;
    }
  }

  // parameters of the DejaVuSans font for precise alignment
  final float fontSize = 48;
  final float realAscent = 43;                      // baseline of capital letters
  final float realDescent = 13;                     // bottom of descenders, like 'g'
  /**
   * realHeightX is the logical unit. myText scales text by its inverse and myTextWidth divides by
   * it, so one line of text is one unit tall and text widths come out in the same units as button
   * sizes and positions.
   */
  final float realHeightX = 56;                     // height of 'x' (usually realAscent without serifs)
  
  final float strokeWeightV = 0.08485714f;    // for the main stroke
  final float strokeWeightH = 0.07114285f;    // for open strokes with low ink density
  
  // colors
  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int GRAY = color(231);
  final int WHITE = color(255);
  /**
   * A Button is filled RED when marked and BLUE when done. LTRED and LTBLUE highlight the current
   * row or cell and its parts in the tests. TEXTRED and TEXTBLUE are chosen by the '<<red>>' and
   * '<<blue>>' tags of textWriter.
   */
  final int RED = color(255, 207, 207);
  final int BLUE = color(207, 207, 255);
  final int LTRED = color(255, 239, 239);
  final int LTBLUE = color(239, 239, 255);
  final int TEXTGRAY = color(127);
  final int TEXTRED = color(191, 0, 0);
  final int TEXTBLUE = color(0, 0, 191);
  
  // config file
  Config config;
  
  // translated strings
  JSONObject translations;
  
  // sounds
  SoundFile soundWin;
  /**
   * soundDing plays when input is rejected. Progress plays soundFail on a wrong answer,
   * soundAchieve on a right one and soundWin when a whole set is complete; the tests and proofs
   * also play soundWin on success.
   */
  SoundFile soundDing;
  SoundFile soundKey;
  SoundFile soundAchieve;
  SoundFile soundFail;
  
  // current state
  State state;

  // run automatically when processing starts
  public void settings() {
    // Processing calls settings() before setup(). The initial size has to be set here because
    // main() below starts the sketch as a plain Java program.
    size(854, 480);
  }
  
  // run automatically when processing starts
  public void setup() {
    // The window can be resized. draw() recomputes its zoom from width and height on each repaint,
    // so the 32-unit layout scales to any window size.
    surface.setResizable(true);
    surface.setIcon(loadImage("icon.png"));
    surface.setTitle("A Game of Logic");
    
    frameRate(60);  
    
    // Must run before anything parses or prints a formula, because the Formula parser,
    // filterFormula and formatFormula read the signatures and formats maps that this call fills.
    declareOperators();
    
    nFont = createFont("DejaVuSans.ttf", fontSize, true);
    eFont = createFont("DejaVuSans-Bold.ttf", fontSize, true);
    
    soundAchieve = new SoundFile(this, "322929__soundmaker__success-04.wav");
    soundDing = new SoundFile(this, "322931__soundmaker__incorrect-01.wav");
    soundKey = new SoundFile(this, "322898__soundmaker__ui-02.wav");
    soundWin = new SoundFile(this, "320775__soundmaker__win-02.wav");
    soundFail = new SoundFile(this, "342756__soundmaker__failure-01.wav");
    
    // Config has to exist before initGuides(), which embeds the truth-value marks, and before any
    // state is built, because formatMark reads every mark from it.
    config = new Config();    
    guides = initGuides();
    
    // The translated texts come from this one JSON object. Title, Info and the problem factories
    // read keys from it, so it must be loaded before new Title() runs.
    translations = loadJSONObject("strings_de.json");
    state = new Title();
  }
  
  // draw a rounded rectangle
  public void myRect(float x, float y, float w, float h) {
    // The corner radius is a fifth of the height, so a 2-unit button gets corners of 0.4 units.
    rect(x, y, w, h, h*0.2f);
  }
  
  // determines the width of a string at the base font size (using capital letters)
  public float myTextWidth(String t) {
    // textWidth is in pixels at the current font size and ignores the transform, so dividing by
    // realHeightX gives logical units. A word 112 pixels wide measures 2 units.
    return textWidth(t) / realHeightX;
  }
  
  // draws a string using the baseline instead of top
  // and thus switching the coordinate system from px to character height
  public void myText(String t, float x, float y) {
    // Scales down by realHeightX so that text drawn at fontSize fits one logical unit, then draws
    // at the scaled position shifted by realAscent so that y names the top of the line. myText(s,
    // 3, 2) draws at (168, 155) inside the scaled frame.
    pushMatrix();
    scale(1f / realHeightX);
    text(t, x * realHeightX, y * realHeightX + realAscent);
    popMatrix();
  }
  
  
  // converts text notation to unicode
  public String filterFormula(String s) {
    // Walks the string once. Each '$' toggles formula mode, and outside it characters are copied
    // unchanged. Inside it, a character that names an Operator is replaced by that operator's
    // configured mark. Characters with no operator, such as brackets, pass through unchanged. An
    // unmatched '$' leaves formula mode on to the end of the string.
    String r = "";
    int i = 0;
    boolean inFormula = false;
    while(i != s.length()) {
      if(s.charAt(i) == '$') {
        ++i;
        inFormula = !inFormula;
        continue; 
      }
      
      if(!inFormula) {
        r += s.charAt(i++);
      }
      else {
        char c = s.charAt(i++);
        Operator op = operatorLookup.get(c);
        if(op == null) {
          r += c;  
          continue;
        }
        
        // number stays 0 for operators without a numbered signature, and index 0 selects the first
        // character of their mark string, as for the connectives.
        int number = 0;
        String signature = signatures.get(op);
        // Digits after a symbol are read only when the signature has '#' in second place, as with
        // 'T#' or 'I#'. With the sentence marks 'ABCDE', 'p12' reads index 12, which formatMark
        // prints as 'C' with a subscript 2.
        if(signature != null && signature.length() > 1 && signature.charAt(1) == '#')
          while(i < s.length() && '0' <= s.charAt(i) && s.charAt(i) <= '9')
            number = 10 * number + (s.charAt(i++) - '0');
        
        
        r += formatMark(op, number);        
      }
    }
    return r;
  }
  
  // writes a series of strings with word wrapping and convert text patterns
  public void textWriter(String txt, float max, float y) {
    // Formulas are converted first, so the word and tag scanning below sees the final marks. A tag
    // is recognised only when it stands alone as a space-separated word.
    txt = filterFormula(txt);
    
      
    // Each explicit newline starts a new output line and also resets colour and font, because
    // every line begins with fill(BLACK) and textFont(nFont).
    String[] lines = txt.split("\n");
    for(String l : lines) {
      fill(BLACK);
      textFont(nFont);
      
      String[] words = l.split(" ");
      // x and y are in logical units. max is the wrap width, and y grows by one for each output
      // line.
      float x = 0;
      for(String w : words) {
        // <<br>> breaks the line and <<par>> breaks it and adds half a line of space. <<normal>>,
        // <<red>>, <<blue>> and <<emph>> change colour or font for the words that follow. Any
        // other tag is printed to the console and not drawn.
        if(w.startsWith("<<") && w.endsWith(">>")) {
          String c = w.substring(2, w.length() - 2);
          if(c.equals("br")) {
            x = 0;
            ++y;
          }
          else if(c.equals("par")) {
            x = 0;
            y += 1.5;
          }
          else if(c.equals("normal")) {
            fill(BLACK);
            textFont(nFont);
          }
          else if(c.equals("red"))
            fill(TEXTRED);
          else if(c.equals("blue"))
            fill(TEXTBLUE);
          else if(c.equals("emph"))
            textFont(eFont);
          else
            println("unknown: '" + c + "'");
        }
        else {
          float d = myTextWidth(w);
          // A word wraps only when it is not first on its line. A single word wider than max
          // therefore stays on its own line and overflows it.
          if(x != 0 && x + d > max) {
            x = 0;
            ++y;
          }
  
          myText(w, x, y);
          // The advance adds one space, measured in the current font, after each word.
          x += d + myTextWidth(" ");
        }
      }
      // After each input line y moves down one unit, so a trailing <<br>> leaves an empty line.
      ++y;
    }
  }
  
  /**
   * A rectangle in logical units whose label may contain '\n' and '$'-formula markup. mark and
   * done only colour the background. enabled greys the text and also makes inside() fail, which
   * hides a disabled button from State.find.
   */
  class Button {
    String label;
    float x;
    float y;
    float w;
    float h;
    
    boolean mark = false;
    boolean done = false;
    boolean enabled = true;
    
    Button(String label, float x, float y, float w, float h) {
      this.label = label;
      this.x = x;
      this.y = y;
      this.w = w;
      this.h = h;
    }
    
    public void paint() {
      noStroke();
      if(mark)
        fill(RED);
      else if(done)
        fill(BLUE);
      else
        fill(GRAY);
      myRect(x, y, w, h);

      if(enabled)
        fill(BLACK);
      else
        fill(TEXTGRAY);
      textFont(nFont);
      textAlign(CENTER);
      String[] lines = label.split("\n");
      for(int i = 0; i != lines.length; ++i)
        myText(filterFormula(lines[i]), x + 0.5f * w, y + 0.5f * (h + 2*i - lines.length));
    }
    
    public boolean inside(float x, float y) {
      // The left and top edges count as inside and the right and bottom edges do not. A disabled
      // button returns false even when the point lies within it.
      if(!enabled || x < this.x || x >= this.x + w || y < this.y || y >= this.y + h)
        return false;
      
      return true;
    }
  }
  
  // implement all this by overloading as desired
  class State {
    List<Button> buttons = new ArrayList<Button>();
    
    public void paint() {
      for(Button b : buttons)
        b.paint();
    }
    
    /**
     * Returns the first enabled button under the point in insertion order, so buttons added
     * earlier win where they overlap. It returns null when the point hits empty space.
     */
    public Button find(float x, float y) {
      for(Button b : buttons)
        if(b.inside(x, y))
          return b;
      
      return null;
    }
    
    public void drag(float x, float y) {
    }
    
    public State click(float x, float y) {
      return this;
    }
    
    public State key(char code) {
      return this;
    }
    
    public State feedback(int x) {
      return this;
    }
  }
  
  // show some help or information text
  class Info extends State {
    /**
     * One page of text. A click on its Next button returns old, which may itself be another Info.
     * makeInfos and ProblemInfo build multi-page texts by nesting pages this way.
     */
    State old;
    String title;
    String info;
    
    Info(State old, String title, String info) {
      this.old = old;
      this.title = title;
      this.info = info;
      
      // An empty text is replaced by ten random formulas with ten operators each, using the exotic
      // operators that are enabled in Config.
      if(this.info.equals("")) {
        RandomFormula r = new RandomFormula(5, false, true);
        for(int i = 0; i != 10; ++i)
          this.info += formatFormula(r.generate(10), false) + '\n';
      }
      
      buttons.add(new Button(translations.getString("buttonNext"), 27.5f, 15f, 4.5f, 2f));
    }

    public void paint() {
      fill(BLACK);
      textAlign(LEFT);
      
      // The title is drawn at double size with a wrap width of 16, which is 32 units once scaled.
      // The scale is undone before the body text is drawn at normal size.
      scale(2);
      textWriter("<<emph>> " + title, 16, 0);
      scale(0.5f);
      textWriter(info, 32, 3);

      super.paint();
    }
    
    public State click(float x, float y) {
      // Only the Next button leaves the page. Clicks anywhere else keep it open.
      if(buttons.get(0).inside(x, y))
        return old;
      else
        return this;
    }
  }
  
  // popup window showing a message with several buttons
  class Message extends State {
    /**
     * Size of the message panel in logical units. The panel is placed at (4, 2) and its option
     * buttons are laid along its bottom row.
     */
    final float maxX = 24;
    final float maxY = 13;
    
    State old;
    String title;
    String info;
    String[] options;
    
    Message(State old, String title, String info, String[] options) {
      this.old = old;
      this.title = title;
      this.info = info;
      this.options = options;      
      
      // The options share maxX + 0.5 units evenly. With two options each slot is 12.25 wide, so
      // the buttons start at x = 4 and x = 16.25 and are each 11.75 wide.
      float x = 4, y = 2, w = (maxX + 0.5f) / options.length;
      for(int i = 0; i != options.length; ++i)
        buttons.add(new Button(options[i], x + i * w, y + maxY - 2, w - 0.5f, 2));
    }

    /**
     * Draws the underlying state first and covers it with white at alpha 191 of 255, so the
     * message appears as a popup over the screen it belongs to.
     */
    public void paint() {
      old.paint();
      
      noStroke();
      fill(WHITE, 191);
      rect(0, 0, 32, 17);

      pushMatrix();
      translate(4, 2);
      noStroke();
      fill(LTGRAY);
      rect(-0.5f, -0.5f, maxX + 1, maxY + 1, 1);
      fill(BLACK);
      textAlign(LEFT);
      textFont(eFont);
      myText(title, 0f, 0f);
      textFont(nFont);
      textWriter(info, maxX, 2);
      popMatrix();

      super.paint();
    }
    
    public State click(float x, float y) {
      // The index of the chosen option goes to old.feedback, so the state underneath decides what
      // happens next. Clicks outside the buttons keep the message open.
      for(int i = 0; i != buttons.size(); ++i)
        if(buttons.get(i).inside(x, y))
          return old.feedback(i);
      
      return this;
    }
  }
  
  // get list of strings from translation files
  public Map<String, String[]> getStrings(String t) {
    // Reads an array of arrays from the translations, where each inner array is a key followed by
    // its strings. For example, ['assert', 'Title', 'Page 1'] becomes assert -> ['Title', 'Page
    // 1'], which makeInfos can show directly as pages.
    Map<String, String[]> m = new HashMap<String, String[]>();
    JSONArray a = translations.getJSONArray(t);
    for(int i = 0; i != a.size(); ++i) {
      JSONArray aa = a.getJSONArray(i);
      String[] x = new String[aa.size() - 1];
      for(int j = 0; j != x.length; ++j)
        x[j] = aa.getString(j+1);
      
      m.put(aa.getString(0), x);
    }
    return m;
  }
  
  /**
   * draw() repaints only when dirty is set or the window size differs from old_width and
   * old_height. Those two fields record the size of the last paint.
   */
  boolean dirty = true;
  int old_width = 0;
  int old_height = 0;
  
  static final char markCheck = '\u2713';
  static final char markBallot = '\u2717';
  /**
   * Indexed by digit value in TruthTree.paint to write step numbers as superscripts.
   */
  static final String superscriptDigit = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
  /**
   * Indexed by letter minus 'A' in TruthTree.paint to write tableau rule names such as 'NK' as
   * superscripts. The index is only valid for capital letters.
   */
  static final String superscriptLatin = "\u1d2c\u1d2eC\u1d30\u1d31F\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3eQ\u1d3fS\u1d40\u1d41V\u1d42XYZ";
  /**
   * Assigned by the Config constructor from makeMarkConfigKeys(). Config.loadMarks and saveMarks
   * walk it.
   */
  static Map<Operator, String[]> markConfigKeys;
  
  // schedules a redraw
  public void redraw() {
    // Setting dirty makes the next draw() paint instead of skipping. super.redraw() additionally
    // requests a frame.
    dirty = true;
    super.redraw();
  }
  
  // automatically called on a redraw  
  public void draw() {
    // Skips the frame when nothing changed. Processing calls draw() 60 times a second, so this
    // check keeps idle frames cheap.
    if(!dirty && old_width == width && old_height == height)
      return;
    
    // workaround since there is no "on resize event" in processing
    dirty = false;
    old_width = width;
    old_height = height;

    background(WHITE);

    // width / 32 is integer division and drops the fraction (854 gives 26), while the height term
    // is a float (480 gives about 24.9). The smaller factor is used, so the whole canvas fits the
    // window.
    float zoom = min(width / 32, height / 19.285715f);
    pushMatrix();      
    // Places the logical point (16, 8.5) at the window centre, which centres the 32-by-17 content
    // area. The mouse handlers below invert exactly this transform.
    translate(width / 2, height / 2);
    scale(zoom);      
    translate(-16f, -8.5f);
    state.paint();
    popMatrix();
  }
  
  // run when the state is changed
  public void restate(State s) {
    // A null state ends the sketch. Title returns null for its Quit button and for the ESC key.
    if(s == null)
      exit();
    
    // Only a different state triggers a repaint here. States that change their own contents call
    // redraw() themselves.
    if(s != state) {
      state = s;
      redraw();
    }
  }

  // handle dragging with mouse button on a state with logical coordinates
  public void mouseDragged() {
    // Inverts draw()'s transform: subtract half the window from the pixel, divide by the zoom,
    // then add (16, 8.5). This zoom expression must stay identical to draw()'s, or clicks will
    // miss their buttons.
    float zoom = min(width / 32, height / 19.285715f);    
    if(state != null)
      state.drag((mouseX - 0.5f * width)/zoom + 16f, (mouseY - 0.5f * height)/zoom + 8.5f);
  }
  
  // hand where the mouse is to a proof, so that its dragging scrolls from where the press began
  public void mouseMoved() {
    float zoom = min(width / 32, height / 19.285715f);
    if(state instanceof Proof)
      ((Proof)state).moved((mouseX - 0.5f * width)/zoom + 16f, (mouseY - 0.5f * height)/zoom + 8.5f);
  }
  
  // handle clicking with mouse button on a state with logical coordinates
  public void mouseClicked() {
    float zoom = min(width / 32, height / 19.285715f);
    if(state != null)    
      restate(state.click((mouseX - 0.5f * width)/zoom + 16f, (mouseY - 0.5f * height)/zoom + 8.5f));
  }
      
  // handle keyboard on program level, disabling default logic
  public void keyPressed() {
    // Setting key to 0 cancels Processing's default of closing the sketch when ESC is pressed.
    if(key == ESC)
      key = 0;
  }
  
  // handle keyboard on state level
  public void keyTyped() {
    // The typed character goes to the state, and the state it returns replaces the current one
    // just as for clicks.
    if(state != null)
      restate(state.key(key));
  } 

  /**
   * Start screen. click maps its four buttons to the Hub, the ConfigEdit screen, an Info page with
   * the credits, or null to quit.
   */
  class Title extends State {
    Button buttonStart;
    Button buttonConfig;
    Button buttonCredits;
    Button buttonQuit;
    
    Title() {
      buttonStart = new Button(translations.getString("buttonStart"), 12.5f, 11f, 7f, 2f);
      buttonConfig = new Button(translations.getString("buttonConfig"), 5f, 15f, 7f, 2f);
      buttonCredits = new Button(translations.getString("buttonCredits"), 12.5f, 15f, 7f, 2f);
      buttonQuit = new Button(translations.getString("buttonQuit"), 20f, 15f, 7f, 2f);
      
      buttons.add(buttonStart);
      buttons.add(buttonConfig);
      buttons.add(buttonCredits);
      buttons.add(buttonQuit);
    }

    public void paint() {
      noStroke();
      fill(BLACK);
      pushMatrix();
      translate(16f, 7.5f);
      textAlign(CENTER);
      textFont(nFont);
      pushMatrix();
      // The heading is scaled so that its measured width fills the 32 logical units. The subtitle
      // below is scaled the same way.
      String t = "A G\u1d00\u1d0d\u1d07 \u1d0f\ua730 L\u1d0f\u0262\u026a\u1d04";
      scale(32f / myTextWidth(t));
      myText(t, 0f, -1f);
      popMatrix();
      pushMatrix();
      t = "(not to be confused with the book \u00bbThe Game of Logic\u00ab by Lewis Caroll)";
      scale(32f / myTextWidth(t));
      myText(t, 0f, -0.5f);
      popMatrix();
      popMatrix();

      super.paint();
    }
    
    public State click(float x, float y) {
      // A new Hub is built on every Start. Problem lists that depend on Config, such as the
      // optional operator sets, therefore follow the current settings.
      Button b = find(x, y);
      if(b == buttonQuit)
        return null;
      else if(b == buttonConfig)
        return new ConfigEdit(this);
      else if(b == buttonStart)
        return new Hub(this);
      else if(b == buttonCredits)
        return new Info(this, "A Game of Logic",
            "https://repo.example/gameoflogic" +
            "\n\n" +
            "Copyright \u00a9 2018-2019 by Alex Example" + "\n" +
            "This is free software; see the source for copying conditions.  There is NO warranty; not even for MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE." +
            "\n\n" +
            "Uses sounds by Sam Sample CC-3.0-BY" + "\n" +
            "https://freesound.org/people/soundmaker" + "\n\n" +
            "Written using Processing" + "\n" +
            "https://processing.org" +
            ")");
      else
        return this;
    }
    
    /**
     * ESC on the title screen quits, because keyPressed cleared only Processing's own handling of
     * the key.
     */
    public State key(char code) {
      if(code == ESC)
        return null;
      else            
        return this;
    }
  }
  
  // values hold the config key and the default mark
  public static Map<Operator, String[]> makeMarkConfigKeys() { 
    // Each value holds the config key under which the mark is saved and the mark used when that
    // key is absent. loadMarks and saveMarks walk this map, so only the operators listed here have
    // their marks stored in the file.
    Map<Operator, String[]> r = new HashMap<Operator, String[]>();
    r.put(opTrue, new String[]{"markTrue", "w"});
    r.put(opFalse, new String[]{"markFalse", "f"});
    
    r.put(opNOT, new String[]{"markNOT", "\u00ac"});
    r.put(opAND, new String[]{"markAND", "\u2227"});
    r.put(opOR, new String[]{"markOR", "\u2228"});
    r.put(opIFTHEN, new String[]{"markIFTHEN", "\u2192"});
    r.put(opIF, new String[]{"markIF", "\u2190"});
    r.put(opIFF, new String[]{"markIFF", "\u2194"});
    r.put(opXOR, new String[]{"markXOR", "\u21ae"});
    r.put(opNAND, new String[]{"markNAND", "\u2191"});
    r.put(opNOR, new String[]{"markNOR", "\u2193"});
    
    r.put(opFORALL, new String[]{"markFORALL", "\u2200"});
    r.put(opEXISTS, new String[]{"markEXISTS", "\u2203"});
    
    return r;
  }
  
  /**
   * Wraps the JSON settings file. The marks map decides how each operator is printed, the
   * use-flags enable the optional operators, and solved holds the ids of finished problems. set
   * and setUse only buffer their changes until save(), while setSolved writes the file at once.
   */
  class Config {
    private final String configPath = ".gameoflogic";
    private JSONObject config; // saved settings and progress
    private Map<Operator, String> marks; // which mark to use for a particular type of node
    private boolean changed = false;
    private Set<String> solved = new HashSet<String>();
    private Map<Operator, String> lookupUse;

    
    // load config file or initialize default config  
    Config() {
      // A missing or unreadable file leaves an empty object, so every getter falls back to its
      // default value.
      try {
        config = loadJSONObject(configPath);
      }
      catch(Exception e) {
        config = new JSONObject();
      }
      if(config == null)
        config = new JSONObject();
      
      // The switches of the optional operators and their config keys. useSmallSentenceLetters
      // selects 'pqrst' instead of 'ABCDE' as the sentence letters.
      lookupUse = new HashMap<Operator, String>();
      lookupUse.put(opNAND, "useNAND");
      lookupUse.put(opNOR, "useNOR");
      lookupUse.put(opIF, "useIF");
      lookupUse.put(opXOR, "useXOR");
      lookupUse.put(opSentence, "useSmallSentenceLetters");

      marks = new HashMap<Operator, String>();
      marks.put(opIOTA, "\u03b9");
      // The sentence letters depend on a saved switch, so lookupUse is filled before marks and
      // getUse can already work here.
      marks.put(opSentence, getUse(opSentence) ? "pqrst" : "ABCDE");
      // The length of each mark string is how many distinct letters exist, as returned by
      // numMarks. formatMark writes indices beyond that length with a subscript.
      marks.put(opIndConst, "abcde");
      marks.put(opIndVar, "xyz");
      marks.put(opPredicate, "FGH");
      marks.put(opRelation, "RST");
      marks.put(opIdentity, "=");
      
      // these can only be compared and can have no children
      marks.put(opIndConstM, "\u03b1\u03b2");
      marks.put(opIndVarM, "\u03bd");
      marks.put(opPredicateM, "\u03b8");
      marks.put(opRelationM, "\u03a0");
      marks.put(opSentenceM, "\u03c6\u03c8");
      
      // The static map is rebuilt whenever a Config is constructed. loadMarks then overwrites the
      // truth-value, connective and quantifier marks with the saved ones or their defaults.
      markConfigKeys = makeMarkConfigKeys();
      loadMarks();
      
      // A missing 'solved' array is created in the JSON so that setSolved can append to it later.
      if(config.isNull("solved"))
        config.setJSONArray("solved", new JSONArray());
      JSONArray solved = config.getJSONArray("solved");
      for(int i = 0; i != solved.size(); ++i)
        this.solved.add(solved.getString(i));
    }

    
    public String get(String k, String def) {
      return config.getString(k, def);
    }
    
    
    public void set(String k, String v) {
      // changed is set only when the value actually differs, so save() skips rewriting a file
      // whose values are unchanged.
      if(config.isNull(k) || !config.getString(k).equals(v)) {
        config.setString(k, v);
        changed = true;
      }
    }
    
    
    public String get(Operator op) {
      return marks.get(op);
    }
    
    // whether the optional setting belonging to an operator is enabled
    public boolean getUse(Operator op) {
      // Defaults to false, so the optional operators stay off until they are enabled in
      // ConfigEdit.
      return config.getBoolean(lookupUse.get(op), false);
    }
    

    public void setUse(Operator op, boolean v) {
      String k = lookupUse.get(op);
      // The flag is written only when it differs from the stored value, as in set().
      if(config.isNull(k) || config.getBoolean(k) != v) {
        config.setBoolean(k, v);
        changed = true;

        // The sentence-letter marks are not part of markConfigKeys, so they are updated here
        // directly. loadMarks would not reset them.
        if(op == opSentence)
          marks.put(opSentence, v ? "pqrst" : "ABCDE");
      }
    }    
 
    
    public boolean isSolved(String id) {
      return solved.contains(id);
    }
    
    
    // save it immediately on every change
    public void setSolved(String id) {
      // A duplicate id is ignored. Otherwise the id is appended at index size() of the JSON array
      // and the whole config is written, including any pending set() changes; changed is not
      // cleared by this.
      if(isSolved(id))
        return;
      
      solved.add(id);
      JSONArray s = config.getJSONArray("solved");
      s.setString(s.size(), id);
      saveJSONObject(config, configPath);
    }
    
    
    public void loadMarks() {
      // Also used by ConfigEdit's Abort button to discard marks picked on screen, since
      // MarkButtons write straight into marks.
      for(Map.Entry<Operator, String[]> e : markConfigKeys.entrySet())
        marks.put(e.getKey(), get(e.getValue()[0], e.getValue()[1]));
    }
    
    
    public void saveMarks() {
      // Copies the live marks back into the JSON through set(), which flags only those that
      // differ. save() must follow for the new marks to reach the file.
      for(Map.Entry<Operator, String[]> e : markConfigKeys.entrySet())
        set(e.getValue()[0], get(e.getKey()));
    }    
    
    
    public void save() {
      // Does nothing when no buffered change exists.
      if(!changed)
        return;
        
      saveJSONObject(config, configPath);
      changed = false;
    }    

  }
  
  // get number of available marks for an operator in current configuration
  public int numMarks(Operator op) {
    // The number of letters for op, such as 3 for the variables 'xyz'. The random generators and
    // the selection dialogs use it as their range of indices.
    return config.get(op).length();
  }
  /**
   * Edits marks and switches. The switches are kept in local copies until Save. Mark buttons write
   * into config.marks immediately; Save then stores flags and marks, and Abort reloads the marks
   * from the JSON.
   */
  class ConfigEdit extends State {
    State old;
    Button buttonBig;
    Button buttonSmall;
    Button buttonSave;
    Button buttonAbort;
    boolean useNAND, useNOR, useIF, useXOR, useSmall;

    /**
     * Joins the alternative marks of one button with slashes, so {'w', 'f'} becomes the label
     * 'w/f'.
     */
    public String makeLabel(char[] values) {
      String s = ""+values[0];
      for (int i = 1; i != values.length; i++) s += "/"+values[i];
      return s; // e.g. "0/1"
    }

    /**
     * values[i] is the mark offered for ops[i]. The truth values and the two quantifiers each
     * share one button per option.
     */
    class MarkButton extends Button {
      Operator[] ops;
      char[] values;
      MarkButton(Operator[] ops, char[] values, float x, float y) {
        super(makeLabel(values), x, y, 2, 2); //See the Button class
        this.ops = ops;
        this.values = values;
      }
    }

    /**
     * Button i of n sits at x + 0.5 + (i - n) * 2.5. With four options and x = 15.5 the buttons
     * start at 6 and the last one starts at 13.5, so its right edge lies at 15.5.
     */
    public void addButtons(Operator[] ops, char[][] marks, float x, float y) {// the row of buttons is laid out to the left of x
      for (int i = 0; i != marks.length; i++) {
        buttons.add(new MarkButton(ops, marks[i], x+.5f+(i-marks.length)*2.5f, y));
      }
    }

    ConfigEdit(State old) {
      buttonBig = new Button("ABCDE", 6, 15, 4.5f, 2);
      buttonSmall = new Button("pqrst", 11, 15, 4.5f, 2);
      buttonSave = new Button(translations.getString("buttonSave"), 17.5f, 15, 7, 2);
      buttonAbort = new Button(translations.getString("buttonAbort"), 25, 15, 7, 2);
      this.old = old;

      // Each row offers the mark sets for one operator group. The left column's rows end at x =
      // 15.5 and the right column's rows end at x = 32.
      addButtons(new Operator[]{ opTrue, opFalse }, new char[][]{ {'w', 'f'}, {'T', 'F'}, {'1', '0'}, {'\u22a4', '\u22a5'} }, 15.5f, 0);
      addButtons(new Operator[]{ opFORALL, opEXISTS }, new char[][]{ {'\u2200', '\u2203'}, {'\u22c0', '\u22c1'} }, 32, 0);
      addButtons(new Operator[]{ opAND, }, new char[][]{ {'\u2227'}, {'&'}, {'\u00b7'} }, 15.5f, 2.5f);
      addButtons(new Operator[]{ opOR, }, new char[][]{ {'\u2228'}, {'+'} }, 15.5f, 5);
      addButtons(new Operator[]{ opIFTHEN, }, new char[][]{ {'\u2192'}, {'\u2283'}, {'\u21d2'} }, 15.5f, 7.5f);
      addButtons(new Operator[]{ opIFF, }, new char[][]{ {'\u2194'}, {'\u2261'}, {'\u21d4'} }, 15.5f, 10);
      addButtons(new Operator[]{ opNOT, }, new char[][]{ {'\u00ac'}, {'~'} }, 15.5f, 12.5f);
      addButtons(new Operator[]{ opNAND, }, new char[][]{ {'\u2191'}, {'|'} }, 32, 2.5f);
      addButtons(new Operator[]{ opNOR, }, new char[][]{ {'\u2193'}, {'\u22bd'} }, 32, 5);
      addButtons(new Operator[]{ opIF, }, new char[][]{ {'\u2190'}, {'\u2282'} }, 32, 7.5f);
      addButtons(new Operator[]{ opXOR, }, new char[][]{ {'\u21ae'}, {'\u2295'}, {'\u22bb'} }, 32, 10);

      buttons.add(buttonBig);
      buttons.add(buttonSmall);
      buttons.add(buttonSave);
      buttons.add(buttonAbort);

      useNAND = config.getUse(opNAND);
      useNOR  = config.getUse(opNOR);
      useIF   = config.getUse(opIF);
      useXOR  = config.getUse(opXOR);
      useSmall = config.getUse(opSentence);

      // Marks the buttons that show the choices currently in effect.
      updateButtons();
    }

    /**
     * A MarkButton is marked when the first character of each of its operators' current marks
     * equals its values, that is, when its choice is the one in effect.
     */
    public void updateButtons() {
      buttonBig.mark = !useSmall;
      buttonSmall.mark = useSmall;

      for(Button b: buttons) {
        if(!(b instanceof MarkButton)) continue;
        MarkButton m = (MarkButton) b;
        m.mark = true;
        for (int i = 0; i != m.ops.length; i++)
          if (config.marks.get(m.ops[i]).charAt(0) != m.values[i]) m.mark = false;
      }
    }

    @Override
    public void paint(){
      textFont(nFont);
      textAlign(LEFT);
      fill(BLACK);
      myText(translations.getString("configTruthValues"), 0, .5f);
      myText(translations.getString("configAND"), 0, 3);
      myText(translations.getString("configOR"), 0, 5.5f);
      myText(translations.getString("configCOND"), 0, 8);
      myText(translations.getString("configBICOND"), 0, 10.5f);
      myText(translations.getString("configNOT"), 0, 13);
      myText(translations.getString("configQuant"), 17.5f, .5f);
      myText(translations.getString("configNAND"), 17.5f, 3);
      myText(translations.getString("configNOR"), 17.5f, 5.5f);
      myText(translations.getString("configREPL"), 17.5f, 8);
      myText(translations.getString("configXOR"), 17.5f, 10.5f);
      myText(translations.getString("configSentenceLetters"), 0, 15.5f);

      textAlign(CENTER);
      // The checkboxes are drawn characters, not buttons. click() toggles them by testing the same
      // area directly.
      myText(useNAND ? "\u2611" : "\u2610", 17, 3);
      myText(useNOR ? "\u2611" : "\u2610", 17, 5.5f);
      myText(useIF ? "\u2611" : "\u2610", 17, 8);
      myText(useXOR ? "\u2611" : "\u2610", 17, 10.5f);

      super.paint();
    }

    @Override
    public State click(float x, float y) {
      // The tests below are separate ifs, not else-ifs. Abort and Save return early; the other
      // cases fall through to the checkbox tests and the redraw.
      Button b=find(x, y);
      // The sentence-letter buttons only change the local flag. Config receives it on Save through
      // setUse, which also switches the live marks.
      if (b == buttonBig) { useSmall = false; updateButtons(); }
      if (b == buttonSmall) { useSmall = true; updateButtons(); }
      if (b == buttonAbort) { config.loadMarks(); updateButtons(); return old; }
      if (b == buttonSave) {
        config.setUse(opNAND, useNAND);
        config.setUse(opNOR, useNOR);
        config.setUse(opIF, useIF);
        config.setUse(opXOR, useXOR);
        config.setUse(opSentence, useSmall);
        config.saveMarks();
        config.save();
        return old;
      }
      // Writes the chosen marks into config at once, so the screen and any formula printed
      // elsewhere already use them before Save.
      if (b!=null && b instanceof MarkButton) {
        MarkButton m = (MarkButton)b;
        for (int i = 0; i != m.ops.length; i++) {
          config.marks.put(m.ops[i], ""+m.values[i]);
        }
        updateButtons();
      }

      // Hit areas of the four checkboxes: x from 16.5 to 18, one row every 2.5 units, matching the
      // rows drawn at y 3, 5.5, 8 and 10.5 in paint().
      if(16.5f <= x && x < 18 && 2.5f <= y && y < 4.5f) useNAND = !useNAND;
      if(16.5f <= x && x < 18 && 5 <= y && y < 7) useNOR = !useNOR;
      if(16.5f <= x && x < 18 && 7.5f <= y && y < 9.5f) useIF = !useIF;
      if(16.5f <= x && x < 18 && 10 <= y && y < 12) useXOR = !useXOR;

      redraw();

      return this;
    }
  }

  /**
   * For example, AND at 2 sits inside IFTHEN at 3 without brackets when precedence is honoured,
   * while IFTHEN inside AND keeps its brackets.
   */
  static class Format {
    int precedence;
    boolean associative;
    Format(int precedence, boolean associative) {
      this.precedence = precedence;
      this.associative = associative;
    }
  }
  
  
  /**
   * Converts the mark ID (int) into a mark label (String)
   */
  public String formatMark(Operator op, int id) {
    // The letter is m.charAt(id % m.length()). The quotient, when positive, is appended as
    // subscript digits, since parseChar(8320 + d) is the Unicode subscript digit d. With marks
    // 'xyz', id 7 gives 'y' followed by a subscript 2.
    String m = config.get(op);
    String result = "";
    // Digits are taken least significant first and prepended, so a quotient of 12 gives the
    // subscripts 1 then 2.
    for(int value = id/m.length(); value > 0; value/=10) {
      result = PApplet.parseChar(8320+value%10) + result;
    }
    return m.charAt(id%m.length()) + result;
  }
  
  static HashMap<Operator,Format> formats = new HashMap<Operator,Format>();
  
  
  /**
   * Declares the signature of an Operator: the first character is the type of the formula,
   * each further character the type of a subformula; # marks a number.
   * precedence: bigger => less binding, 0 means prefix notation.
   * associative: whether repeated use of the operator needs no brackets.
   */
  public static void declareOperator(Operator op, String signature, int precedence, boolean associative) {
    signatures.put(op, signature);
    formats.put(op, new Format(precedence, associative));
  }
  
  /**
   * Called once from setup(). 'T' marks a truth-valued formula and 'I' an individual term, so
   * 'TIT' for FORALL reads a variable term and then a formula, and 'IIT' for iota yields a term.
   */
  public static void declareOperators() {
  // Special operators:
    declareOperator(opIndConst, "I#", 0, false);
    declareOperator(opIndConstM, "I#", 0, false);
    declareOperator(opIndVar, "I#", 0, false);
    declareOperator(opIndVarM, "I#", 0, false);
    declareOperator(opIOTA, "IIT", 0, false);
    declareOperator(opPredicate, "T#I", 0, false);
    declareOperator(opPredicateM, "T#", 0, false);
    declareOperator(opRelation, "T#II", 0, false);
    declareOperator(opRelationM, "T#", 0, false);
    
  // Equality of ind.Terms (=):
    declareOperator(opIdentity, "TII", 1, false);
    
  // First-Order Logic (Quantification):
    declareOperator(opFORALL, "TIT", 0, true);
    declareOperator(opEXISTS, "TIT", 0, true);
    
  // Boolean logic (also used in Predicate Logic):
    declareOperator(opSentence, "T#", 0, false);
    declareOperator(opSentenceM, "T#", 0, false);
    declareOperator(opNOT, "TT", 0, false);
    declareOperator(opAND, "TTT", 2, true);
    declareOperator(opOR, "TTT",  2, true);
    declareOperator(opIFTHEN, "TTT", 3, false);
    declareOperator(opIF, "TTT", 3, false);
    declareOperator(opIFF, "TTT", 4, true);
    declareOperator(opXOR, "TTT", 4, true);
    declareOperator(opNAND, "TTT", 4, false);
    declareOperator(opNOR, "TTT", 4, false);
    // The empty signature with precedence 9 makes opNIL a neutral outer context for formatFormula.
    declareOperator(opNIL, "", 9, false);
  }
  
  /**
   * A node of a formula or term. op names its type, value is the letter index for numbered
   * operators and -1 otherwise, and subformulas holds the children in signature order. The array
   * is final but op and value are plain fields, and some callers change them after construction.
   */
  static class Formula {
    Operator op;
    int value = -1;
    final Formula[] subformulas;

    Formula(Operator op, int value) {
      this(op, value, new Formula[0]);
    }
    
    Formula(Operator op, int value, Formula[] subformulas) {
      this.op = op;
      this.value = value;
      this.subformulas = subformulas;
    }
    
    Formula(Formula f) { // deep copy
      op = f.op;
      value = f.value;
      subformulas = new Formula[f.subformulas.length];
      for(int i=0; i!= subformulas.length; i++)
        subformulas[i] = new Formula(f.get(i));
    }
    
    /**
     * Replaces every subtree that equals o by a copy of n; a replacement is not scanned again.
     * Replacing constant a1 by variable x0 in P0a1 gives P0x0, which is how the quantifier dialogs
     * bind a constant.
     */
    Formula(Formula f, Formula o, Formula n) { // deep copy with replacement: f[o/n]
      Formula x = f.equals(o) ? n : f;
      op = x.op;
      value = x.value;
      subformulas = new Formula[x.subformulas.length];
      for(int i=0; i!= subformulas.length; i++)
        subformulas[i] = x != f ? new Formula(n.get(i)) : new Formula(f.get(i), o, n);
    }
    
    /**
     * Reads one node from the start of s: the symbol, then for each signature character either
     * digits (for '#') or a child parsed from the rest of the string. The input must be in the
     * form toString writes, e.g. 'R2a1a4' for relation 2 applied to constants 1 and 4.
     */
    Formula(String s) { // parses a formula
      op = operatorLookup.get(s.charAt(0));
      String signature = signatures.get(op);
      int i=1; // Our current position in the string...
      List<Formula> l = new ArrayList<Formula>();
      for(int j=0; j!=signature.length()-1; j++)
        if(signature.charAt(1+j)=='#') { // read int value...
          value = 0;
          while(i<s.length() && '0'<=s.charAt(i) && s.charAt(i)<='9') {
            value = 10*value+s.charAt(i++)-'0';
          }
        }
        else { // recursively build subformula...
          // The length of the child's toString() tells how many characters the child consumed,
          // because toString prints the same prefix notation.
          Formula f = new Formula(s.substring(i));
          i+=f.toString().length();
          // A child whose result type differs from the one the signature expects is reported on
          // the console, and parsing continues.
          if(signature.charAt(1+j) != signatures.get(f.op).charAt(0))
            println("Formula parsing error!");
          l.add(f);
        }
      subformulas = new Formula[l.size()];
      for(int k=0; k!=l.size();k++) subformulas[k] = l.get(k);
    }
    
    public Formula get(int i) {
      return subformulas[i];
    }
    
    /**
     * Structural comparison. It overloads Object.equals rather than overriding it, so
     * List.contains and the hashed collections do not use it; the static contains() helper below
     * exists for that reason.
     */
    public boolean equals(Formula f) {
      if(op != f.op || value != f.value || subformulas.length != f.subformulas.length) return false;
      for(int i=0; i!= subformulas.length; i++) if(!get(i).equals(f.get(i))) return false;
      return true;
    }
    
    @Override
    public String toString() {
      // Produces the prefix notation the parser reads, e.g. '&p0-p1'. A value of -1 is omitted.
      String result = ""+op.symbol;
      if(value != -1) result += value;
      for(Formula f: subformulas) result += f.toString();
      return result;
    }
    
    public boolean isAtomic() {
      return op==opSentence || op==opPredicate || op==opRelation || op==opIdentity;
    }
    
    /**
     * An atom or the negation of one: '-p0' is a literal and '--p0' is not.
     */
    public boolean isLiteral() {
      return (op != opNOT ? this : get(0)).isAtomic();
    }
    
    public boolean isQuantification() {
      return op==opFORALL || op==opEXISTS || op==opIOTA;
    }
    
    /**
     * Wraps a deep copy, so changes to the result do not reach this formula.
     */
    public Formula negate() {
      return new Formula(opNOT,-1,new Formula[]{new Formula(this)});
    }
    
    /** Sorted values of all occurrences of op in this formula */
    public List<Integer> allTerminals(Operator op) {
      // The TreeSet drops duplicates, so '&P0a1P1a1' gives [1] for opIndConst.
      Set<Integer> s = new TreeSet<Integer>();
      allTerminals(op,s);
      return new ArrayList<Integer>(s);
    }
    
    private void allTerminals(Operator op, Set<Integer> l) {
      if(this.op==op) l.add(value);
      for(Formula sf: subformulas) sf.allTerminals(op,l);
    }
    
    /**
     * Renames bound variables by nesting order, so formulas that differ only in those names become
     * equal: Ax2P0x2 and Ax0P0x0 both become Ax0P0x0.
     */
    public Formula normalizeQuantification() {
      return normalizeQuantification(new HashMap<Integer,Integer>());
    }
    
    private Formula normalizeQuantification(Map<Integer,Integer> m) {
      // Variables are looked up in the bindings of the quantifiers above this node.
      if(op==opIndVar) return new Formula(op,m.get(value));
      if(isQuantification()) {
        m = new HashMap<Integer,Integer>(m);
        // The map is copied before binding, so sibling subtrees keep their own bindings. The new
        // index is the number of variables bound on this path: the outermost quantifier gets x0
        // and the next x1.
        m.put(get(0).value, m.size());
      }
      Formula[] f = new Formula[subformulas.length];
      for(int i = 0; i != f.length; i++) {
        f[i] = subformulas[i].normalizeQuantification(m);
      }
      return new Formula(op,value,f);
    }
  }
  
  /**
   * Counts parent-child pairs, both infix, where the child binds more tightly (has a smaller
   * precedence number) than the parent; these are the places where precedence lets brackets be
   * dropped. '>&p0p1p2' counts 1. Random formulas are selected with it.
   */
  public int countBracketPrecedence(Formula f) {
    int r = 0;
    int p = formats.get(f.op).precedence;
    for (Formula sf: f.subformulas) {
      int q = formats.get(sf.op).precedence;
      r += p>0 && q>0 && p>q ? 1 : 0;
      r += countBracketPrecedence(sf);
    }
    return r;
  }
  
  /**
   * True when the root is infix and at least one of its first two children is an infix operator
   * that binds more tightly. Callers accept or reject random formulas with it. A root with
   * positive precedence is assumed to have two children.
   */
  public boolean bracketPrecedence(Formula f) {
    int p = formats.get(f.op).precedence;
    if(p<=0) return false; // Bracketless operator
    int p0 = formats.get(f.get(0).op).precedence;
    int p1 = formats.get(f.get(1).op).precedence;
    return 0 <p0 && p> p0 ||
      0 <p1 && p>p1;
  }
  
  /** 
   * Formats a formula, bracketing it where its outer operator requires it.
   */
  public String formatFormula(Formula f, Operator outer, boolean precedence, boolean associative) {
    // Children are formatted first, with this node as their outer operator. Prefix operators
    // (precedence 0) are written as mark then children with no spaces, so a negated conjunction
    // prints as the negation mark followed by a bracketed conjunction.
    Format t = formats.get(f.op);
    String result = formatMark(f.op, f.value);
    String[] x = new String[f.subformulas.length];
    for(int i=0; i!= x.length; i++) x[i] = formatFormula(f.get(i), f.op, precedence, associative);
    // Under a prefix parent such as NOT, which has precedence 0, an infix child has precedence >=
    // 0, so it is bracketed whenever it differs from the outer operator.
    if(t.precedence==0) { // write in prefix notation
      if(f.isQuantification() && x[1].charAt(0)!='(') x[0] += "";
      for(String s: x) result += s;
    }
    else { // write in infix notation
      // Infix layout: left operand, mark, right operand.
      result = x[0] + ""+result+""+x[1];
      Format y = formats.get(outer);
      // A node is bracketed when it differs from the outer operator and either precedence is off
      // or it binds no more tightly than the outer one, or when it equals the outer operator and
      // associativity is off or the operator is not associative. Thus 'p&q' under '>' stays bare,
      // while '(p>q)&r' keeps its brackets.
      if(f.op!=outer && (!precedence || t.precedence >= y.precedence) ||
         f.op==outer && (!associative || !t.associative)) {
        result = "("+result+")";
      }
    }
    return result;
  }
  
  /**
   * Precedence is on and associativity off. The top level stays bare, AND inside IFTHEN drops its
   * brackets, but AND inside AND keeps them.
   */
  public String formatFormula(Formula f) {
    return formatFormula(f, opNIL, true, false);
  }
  
  /**
   * brackets = true turns off both precedence and associativity, so every infix node is bracketed,
   * the root included, since it differs from opNIL. brackets = false honours both, so 'p∧q∧r'
   * prints without brackets.
   */
  public String formatFormula(Formula f,boolean brackets){
    return formatFormula(f, opNIL, !brackets, !brackets);
  }
  

  /**
   * Weights in percent for picking the root of each generated subtree. generate draws r in 0..99
   * and subtracts the weights in a fixed order: NOT, FORALL, EXISTS, then the binary connectives,
   * with NOR as the final default.
   */
  class RandomFormula {
    int individuals;
    boolean propositional;
    int probNOT   = 15;
    int probAND   = 30;
    int probOR    = 10;
    int probIFTHEN= 15;
    int probIFF   = 10;
    int probNAND  = 0;
    int probNOR   = 0;
    int probIF    = 0;
    int probXOR   = 0;
    int probFORALL= 10;
    int probEXISTS= 10;

    /**
     * Each adjustment below keeps the total at 100. Propositional formulas move the 20 quantifier
     * points to NOT, AND, IFTHEN and IFF. Each enabled exotic operator takes its 5 points from the
     * operators it can stand in for.
     */
    RandomFormula(final int individuals, final boolean propositional, final boolean exotic) {
      this.individuals = individuals;
      this.propositional = propositional;
      if(propositional) {
        probNOT += 5;
        probAND += 5;
        probIFTHEN += 5;
        probIFF += 5;
        probFORALL -= 10;
        probEXISTS -= 10;
      }
      if(exotic && config.getUse(opNAND)) {
        probNAND += 5;
        probNOT -= 2;
        probAND -= 3;
      }
      if(exotic && config.getUse(opNOR)) {
        probNOR += 5;
        probNOT -= 3;
        probAND -= 2;
      }
      if(exotic && config.getUse(opXOR)) {
        probXOR += 5;
        probIFF -= 5;
      }
      if(exotic && config.getUse(opIF)) {
        probIF += 5;
        probIFTHEN -= 5;
      }
    }

    /**
     * Quantifies over a constant occurring in f: picks one of f's constants at random and a fresh
     * variable, then replaces every occurrence of that constant. With no constant, or more than
     * three variables already present, f is negated instead. For P0a2 with start index 1 the
     * result is Ax1P0x1 or Ex1P0x1.
     */
    private Formula ifPossibleQuantifyElseNegate(final Formula f, final Operator op) {
      final List<Integer> c = f.allTerminals(opIndConst), v = f.allTerminals(opIndVar);
      if(c.isEmpty() || v.size() > 3) {
        return f.negate();
      } else {
        final Formula randConst = new Formula(opIndConst, c.get((int)random(c.size())));
        // The variable index starts at a random value below 3 - v.size() and is raised past
        // indices already used in f, so the new variable is fresh.
        final Formula randVar = new Formula(opIndVar, (int)random(3 - v.size()));
        while(v.contains(randVar.value)) {
          ++randVar.value;
        }
        return new Formula(op, -1, new Formula[] { randVar, new Formula(f, randConst, randVar) });
      }
    }

    public Formula randIndConst() {
      return new Formula(opIndConst, (int)random(individuals));
    }

    /**
     * operators counts the connective and quantifier nodes to build; 0 yields an atom. A unary
     * choice spends one operator on itself. A binary one splits the remaining operators - 1
     * between its sides at a random pivot below operators - 1, so generate(3) gives sides of (0,
     * 2) or (1, 1).
     */
    public Formula generate(final int operators) {
      if(operators == 0) {
        if(propositional) {
          return new Formula(opSentence, (int)random(individuals));
        } else {
          // Predicate atoms: identity for x in 0..4, a relation for 5..9 and a predicate for
          // 10..19, that is 25%, 25% and 50%.
          final int x = (int)random(20);
          if(x < 5) {
            return new Formula(opIdentity, -1, new Formula[] { randIndConst(), randIndConst() });
          } else if(x < 10) {
            return new Formula(opRelation, (int)random(numMarks(opRelation)), new Formula[] { randIndConst(), randIndConst() });
          } else {
            return new Formula(opPredicate, (int)random(numMarks(opPredicate)), new Formula[] { randIndConst() });
          }
        }
      } else {
        // Subtracting weights in order makes each branch taken with probability equal to its
        // weight: with NOT at 15 and FORALL at 10, r = 20 passes NOT and lands on FORALL.
        int r = (int)random(100);
        if((r -= probNOT) < 0) {
          return generate(operators - 1).negate();
        } else if((r -= probFORALL) < 0) {
          return ifPossibleQuantifyElseNegate(generate(operators - 1), opFORALL);
        } else if((r -= probEXISTS) < 0) {
          return ifPossibleQuantifyElseNegate(generate(operators - 1), opEXISTS);
        } else {
          // (int)random(0) is 0, so generate(1) gets two atoms.
          final int pivot = (int)random(operators - 1);
          final Formula[] sf = new Formula[] { generate(pivot), generate(operators - 1 - pivot) };
          final Operator op;
          if((r -= probAND) < 0) {
            op = opAND;
          } else if((r -= probOR) < 0) {
            op = opOR;
          } else if((r -= probIFTHEN) < 0) {
            op = opIFTHEN;
          } else if((r -= probIF) < 0) {
            op = opIF;
          } else if((r -= probIFF) < 0) {
            op = opIFF;
          } else if((r -= probXOR) < 0) {
            op = opXOR;
          } else if((r -= probNAND) < 0) {
            op = opNAND;
          } else {
            op = opNOR;
          }
          return new Formula(op, -1, sf);
        }
      }
    }
  }

  /**
   * Modal dialog that builds one formula from rows of buttons. value maps each button to the
   * letter index it stands for, and selected[i] is the chosen column in row i. Rows stack upward
   * from y = 10, with row 0 lowest, and f holds the formula built from the current choice.
   */
  class SelectSentenceCore extends State {
    final float maxX = 17;

    State old;
    Formula fo, f;
    Operator op;
    Button buttonDone = new Button(translations.getString("buttonOK"), 12.5f, 12.5f, 7, 2);

    /**
     * The rows shadow State.buttons. The inherited list, reached through super.buttons, receives
     * the same buttons flattened so that find and paint see them.
     */
    List<Button[]> buttons = new ArrayList<Button[]>();
    /**
     * Keyed by the Button object. Buttons do not override equals, so distinct buttons with the
     * same label stay separate keys.
     */
    Map<Button, Integer> value = new HashMap<Button, Integer>();
    int[] selected;

    public List<Integer> makeList(final int n) {
      List<Integer> l = new ArrayList<Integer>();
      for(int i = 0; i != n; ++i) {
        l.add(i);
      }
      return l;
    }

    /**
     * Centres the row on x = 16. With n buttons 2 wide and 2.5 apart the row is 2.5n - 0.5 wide,
     * so three buttons start at 12.75. Each new row goes 2.5 units above the previous one.
     */
    public void addButtons(final Operator op, final List<Integer> l) {
      Button[] fbs = new Button[l.size()];
      for(int i = 0; i != fbs.length; ++i) {
        // The label shows the letter while value keeps its index, which for the rows made by
        // makeList equals the column.
        value.put(fbs[i] = new Button(formatMark(op, l.get(i)), 16 - 0.5f * (2.5f * fbs.length - 0.5f) + 2.5f * i, 10 - 2.5f * buttons.size(), 2, 2), l.get(i));
      }
      buttons.add(fbs);
    }

    SelectSentenceCore(final State old, final Formula fo, final Operator op) {
      this.old = old;
      this.fo = fo;
      this.op = op;
      // For quantifiers, row 0 lists the constants occurring in fo and row 1 all variables.
      if(op == opFORALL || op == opEXISTS || op == opIOTA) {
        addButtons(opIndConst, fo.allTerminals(opIndConst));
        addButtons(opIndVar, makeList(numMarks(opIndVar)));
        for(final int i : fo.allTerminals(opIndVar)) {
          // Variables already used in fo are disabled, so the new quantifier binds a fresh name.
          if(i < buttons.get(1).length) {
            buttons.get(1)[i].enabled = false;
          }
        }
      } else {
        // Other atoms: row 0 is a constant, identity and relations add a second constant row, and
        // predicates and relations add a row for the letter.
        addButtons(opIndConst, makeList(numMarks(opIndConst)));
        if(op == opIdentity || op == opRelation) {
          addButtons(opIndConst, makeList(numMarks(opIndConst)));
        }
        if(op == opPredicate || op == opRelation) {
          addButtons(op, makeList(numMarks(op)));
        }
      }
      selected = new int[buttons.size()];
      // Preselects the first enabled button of each row. If a row has no enabled button, j equals
      // the row length and the mark assignment throws. This happens for a formula without
      // constants, and the callers catch it to reject the choice.
      for(int i = 0; i != selected.length; ++i) {
        int j;
        for(j = 0; j < buttons.get(i).length && !buttons.get(i)[j].enabled; ++j) {
          /* skip to the first enabled button */
        }
        selected[i] = j;
        buttons.get(i)[selected[i]].mark = true;
      }
      updateFormula();

      for(final Button[] bs : buttons) {
        for(final Button b : bs) {
          super.buttons.add(b);
        }
      }
      super.buttons.add(buttonDone);
    }

    public void select(final int i, final int j) {
      buttons.get(i)[selected[i]].mark = false;
      selected[i] = j;
      buttons.get(i)[selected[i]].mark = true;
    }

    /**
     * Rebuilds f from the selection. For identity and relations the first argument comes from row
     * 1 and the second from row 0. The predicate or relation letter is the selected column, which
     * equals the letter index because that row was built from 0..n-1.
     */
    public void updateFormula() {
      if(op == opIdentity) {
        f = new Formula(op, -1, new Formula[] {
          new Formula(opIndConst, value.get(buttons.get(1)[selected[1]])),
          new Formula(opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else if(op == opPredicate) {
        f = new Formula(op, selected[1], new Formula[] {
          new Formula(opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else if(op == opRelation) {
        f = new Formula(op, selected[2], new Formula[] {
          new Formula(opIndConst, value.get(buttons.get(1)[selected[1]])),
          new Formula(opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else {
        // For quantifiers, the chosen constant from row 0 is replaced throughout fo by the chosen
        // variable from row 1, and the result is bound by op.
        final Formula v = new Formula(opIndVar, value.get(buttons.get(1)[selected[1]]));
        f = new Formula(op, -1, new Formula[] {
          v, new Formula(fo, new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])), v)
        });
      }
    }

    @Override public void paint() {
      old.paint();
      noStroke();
      fill(WHITE, 191);
      rect(0, 0, 32, 17);
      fill(LTGRAY);
      // The panel grows upward with the number of rows, and the formula preview sits just above
      // the top row.
      rect(7, 10.5f - 2.5f * buttons.size(), 18, 4.5f + 2.5f * buttons.size(), 1);
      fill(BLACK);
      textFont(nFont);
      textAlign(CENTER);
      if(f != null) {
        myText(formatFormula(f, true), 16, 13.5f - 2.5f * (1 + buttons.size()));
      }
      super.paint();
    }

    /**
     * A click outside the buttons still updates and repaints. Only OK leaves: it returns old, and
     * subclasses watch for that return value to use f.
     */
    @Override
    public State click(final float x, final float y) {
      final Button b = super.find(x, y);
      if(b == buttonDone) {
        return old;
      } else {
        for(int i = 0; i != buttons.size(); ++i) {
          for(int j = 0; j != buttons.get(i).length; ++j) {
            if(b == buttons.get(i)[j]) {
              select(i, j);
            }
          }
        }
      }
      updateFormula();
      redraw();
      return this;
    }
  }

  /**
   * Adds the built formula to the editor as a deletable box when OK hands control back to the
   * editor. For quantifiers the editor's selected formula is the one being bound.
   */
  class SelectSentence extends SelectSentenceCore {
    FormulaEditor fe;

    SelectSentence(final FormulaEditor fe, final Operator op) {
      super(fe, fe.get(), op);
      this.fe = fe;
    }

    @Override
    public State click(final float x, final float y) {
      // super.click returns fe only for OK, so other clicks leave the editor unchanged.
      final State r = super.click(x, y);
      if(r == fe) {
        fe.addFormula(f, true);
      }
      return r;
    }
  }
  /**
   * Bounds and current value of one parameter in ParamSelect, which keeps value within [min, max].
   */
  static class Range {
    String name;
    int min;
    int max;
    int value;
    Range(String name, int min, int max, int value) {
      this.name = name;
      this.min = min;
      this.max = max;
      this.value = value;
    }
  }

  /**
   * Builds formulas bottom-up from boxes. Each FormulaBox holds one formula. The player selects a
   * box (curFormula), optionally an operator (curOperator), and then the right-hand box, and the
   * combination is added as a new box.
   */
  class FormulaEditor extends State {
    State old;
    boolean propositional;
    boolean brackets;
    Button
      buttonDone, buttonHelp, buttonDelete,
      buttonNOT, buttonAND, buttonOR, buttonIFTHEN, buttonIFF,
      buttonXOR, buttonNAND, buttonNOR, buttonIF,
      buttonIdentity, buttonPredicate, buttonRelation, buttonFORALL, buttonEXISTS;
    /**
     * x and y are the placement cursor for the next box. y counts rows upward from the bottom.
     */
    float x;
    int y;

    FormulaBox curFormula;
    Button curOperator;
    /**
     * Boxes flow left to right with 0.5 spacing and wrap when the right edge would pass 32, unless
     * the box is first in its row. Row y maps to screen y 15 - 2.5y, so row 1 sits at 12.5. The
     * new box becomes the selection.
     */
    public void addFormula(Formula f, boolean deletable) {
      FormulaBox nb = new FormulaBox(f, brackets, deletable, x, y);
      if(x != 0 && nb.x + nb.w > 32) {
        x = 0;
        y++;
        nb.reset(x, y);
      }
      x += nb.w + 0.5f;
      buttons.add(nb);
      setFormula(nb);
    }

    /**
     * exotic allows the operators enabled in Config. brackets chooses the full-bracket label style
     * for the boxes.
     */
    FormulaEditor(State old, boolean propositional, boolean exotic, boolean brackets) {
      buttonDone = new Button(translations.getString("buttonDone"), 27.5f, 15, 4.5f, 2);
      buttonHelp = new Button("\u2139", 25, 15, 2, 2);
      buttonDelete = new Button("\u267b",22.5f,15,2,2);
      buttonNOT = new Button("$-$", 0, 15, 2, 2);
      buttonAND = new Button("$&$", 2.5f, 15, 2, 2);
      buttonOR = new Button("$v$", 5, 15, 2, 2);
      buttonIFTHEN = new Button("$>$", 7.5f, 15, 2, 2);
      buttonIFF = new Button("$#$", 10, 15, 2, 2);
      buttonXOR = new Button("$+$", 12.5f, 15, 2, 2);
      buttonNAND = new Button("$^$", 15, 15, 2, 2);
      buttonNOR = new Button("$_$", 17.5f, 15, 2, 2);
      buttonIF = new Button("$<$", 20, 15, 2, 2);
      // Atom buttons are labelled with meta letters ('b', 'B', 'C', 'c'), which filterFormula
      // prints with the Greek marks from Config.
      buttonIdentity = new Button("$b0=b1$", 0, 12.5f, 2, 2);
      buttonPredicate = new Button("$B0b0$", 2.5f, 12.5f, 2, 2);
      buttonRelation = new Button("$C0b0b1$", 5, 12.5f, 2, 2);
      buttonFORALL = new Button("$Ac0$", 7.5f, 12.5f, 2, 2);
      buttonEXISTS = new Button("$Ec0$", 10, 12.5f, 2, 2);

      x = 0;
      y = 1;
      curFormula = null;
      curOperator = null;
      this.old = old;
      this.propositional = propositional;
      this.brackets = brackets;

      buttons.add(buttonDone);
      buttons.add(buttonHelp);
      buttons.add(buttonDelete);
      buttons.add(buttonNOT);
      buttons.add(buttonAND);
      buttons.add(buttonOR);
      buttons.add(buttonIFTHEN);
      buttons.add(buttonIFF);
      // The exotic operator buttons are added only when both the editor allows them and Config
      // enables them. Otherwise they exist but find() cannot reach them.
      if(exotic && config.getUse(opXOR)) {
        buttons.add(buttonXOR);
      }
      if(exotic && config.getUse(opNAND)) {
        buttons.add(buttonNAND);
      }
      if(exotic && config.getUse(opNOR)) {
        buttons.add(buttonNOR);
      }
      if(exotic && config.getUse(opIF)) {
        buttons.add(buttonIF);
      }
      // Propositional editors start with one fixed, undeletable box per sentence letter. Predicate
      // editors offer atom buttons instead, and their box cursor starts at x = 12.5, just right of
      // the atom button row on row 1.
      if(propositional)
        for(int i = 0; i != numMarks(opSentence); i++)
          addFormula(new Formula(opSentence,i),false);
      else {
        buttons.add(buttonIdentity);
        buttons.add(buttonPredicate);
        buttons.add(buttonRelation);
        buttons.add(buttonFORALL);
        buttons.add(buttonEXISTS);
        x = 12.5f;
      }
      // Starts with nothing selected, which also disables the operator and delete buttons.
      setFormula(null);
    }
    /**
     * The order of tests matters: empty space clears the selection, fixed buttons are handled
     * next, and any other hit is taken to be a FormulaBox. A new kind of button therefore needs
     * its own branch before the final cast.
     */
    public State click(float x, float y) {
      Button b = find(x, y);
      if(b == null) {
        setOperator(null);
        setFormula(null);
        redraw();
        return this;
      }
      if(b == buttonDone) {
        setOperator(null);
        return old;
      } else
      if(b == buttonHelp) {
        return new Info(this,
          translations.getString("syntax_edit_help_title"),
          translations.getString(propositional?"syntax_edit_propositional_help":"syntax_edit_predicate_help"));
      } else
      if(b == buttonDelete) {
        // Removes the selected box and reflows the remaining boxes from the start position, so the
        // gap closes.
        buttons.remove(curFormula);
        setOperator(null);
        setFormula(null);
        this.x = propositional ? 0 : 12.5f;
        this.y = 1;
        for(Button bb : buttons) {
          if(bb instanceof FormulaBox) {
            FormulaBox fb = (FormulaBox)bb;
            if(this.x != 0 && this.x + fb.w > 32) {
              this.x = 0;
              this.y++;
            }
            fb.reset(this.x, this.y);
            this.x += fb.w + 0.5f;
          }
        }
      } else
      if(b == buttonNOT || b == buttonAND || b == buttonOR || b == buttonIFTHEN || b == buttonIFF || b == buttonXOR || b == buttonNAND || b == buttonNOR || b == buttonIF) {
        // NOT needs only the next box clicked, so it clears the formula selection. Binary
        // operators need a selected left operand first, otherwise the click rings.
        if(b == buttonNOT) {
          setOperator(b);
          setFormula(null);
        } else
        if(curFormula != null) {
          setOperator(b);
        } else {         
          soundDing.play();
        }
      } else
      if(b == buttonFORALL) {
        // Building the quantifier dialog throws when the formula has no usable constant or
        // variable, and the click is then rejected with a sound.
        try {
          return new SelectSentence(this, opFORALL);
        } catch(Exception e) {
          soundDing.play();
          return this;
        }
      } else
      if(b == buttonEXISTS) {
        try {
          return new SelectSentence(this, opEXISTS);
        } catch(Exception e) {
          soundDing.play();
          return this;
        }
      } else
      if(b == buttonIdentity) {
        return new SelectSentence(this, opIdentity);
      } else
      if(b == buttonPredicate) {
        return new SelectSentence(this, opPredicate);
      } else
      if(b == buttonRelation) {
        return new SelectSentence(this, opRelation);
      } else {
        // With an operator armed the clicked box is the operand; otherwise the click selects the
        // box.
        FormulaBox fb = (FormulaBox)b;
        if(curOperator == null) {
          setFormula(fb);
        } else {
          if(curOperator == buttonNOT) {
            addFormula(fb.f.negate(), true);
          } else {
            // The binary operator is recovered by comparing the armed button's label with '$' +
            // symbol + '$', the form used when the buttons were made.
            Operator ops[] = {opAND, opOR, opIFTHEN, opIF, opIFF,opXOR,opNAND,opNOR};
            for(Operator o : ops) {
              if(curOperator.label.equals("$"+o.symbol+"$"))
                addFormula(new Formula(o, -1, new Formula[]{curFormula.f, fb.f}), true);
            }
          }
          setOperator(null);
        }
      }
      redraw();
      return this;
    }
    public void setOperator(Button b) {
      if(curOperator != null) curOperator.mark = false;
      curOperator = b;
      // Atom buttons are disabled while an operator waits for its operand.
      buttonRelation.enabled = buttonPredicate.enabled = buttonIdentity.enabled = curOperator == null;
      if(curOperator != null) curOperator.mark = true;
    }
    public void setFormula(FormulaBox f) {
      if(curFormula != null) curFormula.mark = false;
      curFormula = f;
      // Only boxes added by the player can be deleted; the fixed letter boxes cannot.
      buttonDelete.enabled = curFormula != null ? curFormula.deletable : false;
      buttonNOR.enabled = buttonNAND.enabled = buttonXOR.enabled = buttonIFF.enabled = buttonIF.enabled = 
      buttonIFTHEN.enabled = buttonOR.enabled = buttonAND.enabled = curFormula != null;
      // The quantifier buttons need a selected formula with at least one constant to replace and
      // fewer than three variables, matching what SelectSentenceCore can offer.
      buttonEXISTS.enabled = buttonFORALL.enabled = (curFormula != null && curFormula.f.allTerminals(opIndVar).size()<3 && !curFormula.f.allTerminals(opIndConst).isEmpty());
      if(curFormula != null) curFormula.mark = true;
    }
    public Formula get() {
      return curFormula != null ? curFormula.f : null;
    }
  }

  /**
   * Runs a list of tasks over a FormulaEditor. p.cur is the task shown, and p.checking flips
   * between editing and showing the verdict. Done checks the selected box while editing; while
   * checking, Done moves on to the next unsolved task and clears the deletable boxes.
   */
  class Syntax extends FormulaEditor {
    SyntaxTask[] tasks;
    boolean solutions;
    Progress p;
    Syntax(State old, String id, boolean propositional, boolean exotic, SyntaxTask[] tasks, boolean brackets, boolean solutions) {
      super(old, propositional, exotic, brackets);
      this.tasks = tasks;
      this.solutions = solutions;
      p = new Progress(id, tasks.length);
    }
    public void paint() {
      fill(LTGRAY);
      rect(0,0,32,0.5f);
      fill(BLUE);
      rect(0,0,32.0f*p.numCorrect()/p.done.length,0.5f);
      textFont(nFont);
      textAlign(LEFT);
      fill(BLACK);
      // While checking, a wrong answer shows the first solution in the task's bracket style and a
      // right one shows a short confirmation.
      textWriter(tasks[p.cur].task +  ((p.checking && !p.done[p.cur]) ?
        " <<par>> Richtig w\u00e4re: '" +
        formatFormula(tasks[p.cur].solutions[0], brackets)+"'" : p.checking ? " <<par>> Richtig!" : ""), 32, 1);
      super.paint();
    }
    public State click(float x, float y) {
      // Editing mode: the clicks go to the editor, and Done is intercepted below to check the
      // answer.
      if(!p.checking) {
        // The editor returns old only for its Done button. Any other result, such as this or a
        // dialog, is passed on, so checking starts exactly when Done is pressed.
        State s = super.click(x,y);
        if(s != old) return s;
        if(get() == null) {
          soundDing.play();
          return new Message(this,
            "Achtung",
            "Bitte Formel ausw\u00e4hlen.",
            new String[] {"OK", "Abbruch"});
        }
        // Records the verdict, plays its sound, and switches to checking mode.
        p.set(tasks[p.cur].check(get()));
      } else {
        // In checking mode only Done does anything; it advances.
        if(find(x,y) == buttonDone) {
          int c = p.cur;
          p.next();
          // next() stays on the current task only when nothing else is open. A done task here
          // therefore means the whole set is finished.
          if(p.done[p.cur]) return old;
          if(c != p.cur) {
            // The cursor restarts after the fixed letter boxes, 2.5 units per sentence letter,
            // since each single-letter box is 2 wide plus a 0.5 gap.
            this.x = propositional ? 2.5f*numMarks(opSentence) : 12.5f;
            this.y = 1;
            setFormula(null);
            // Removes from the end, so the indices of boxes not yet visited stay valid.
            for(int j = buttons.size(); j>0; j--)
              if(buttons.get(j-1) instanceof FormulaBox && ((FormulaBox)buttons.get(j-1)).deletable)
                buttons.remove(j-1);
          }
        }
      }
      redraw();
      return this;
    }
    /**
     * Option 1 of the 'select a formula' message leaves the task set; option 0 returns to it.
     */
    public State feedback(int x) {
      if(x == 1) return old;
      return this;
    }
  }

  class ProblemSyntax extends Problem {
    boolean propositional;
    boolean exotic; // exotic operators also allowed
    SyntaxTask[] tasks;
    boolean brackets;
    boolean solutions;
    ProblemSyntax(String id, String[] depends, String label, String[] infos, boolean propositional, boolean exotic, SyntaxTask[] tasks, boolean brackets, boolean solutions) {
      super(id, depends, label, infos);
      this.propositional = propositional;
      this.exotic = exotic;
      this.tasks = tasks;
      this.brackets = brackets;
      this.solutions = solutions;
    }
    /**
     * solutions is passed on but this Syntax state does not read it.
     */
    public State run(State old) {
      return new Syntax(old, id, propositional, exotic, tasks, brackets, solutions);
    }
  }

  class ProblemSyntaxIntro extends Problem {
    boolean propositional;
    String[] formulas;
    boolean brackets;
    ProblemSyntaxIntro(String id, String[] depends, String label, String[] infos, boolean propositional, String[] formulas, boolean brackets) {
      super(id, depends, label, infos);
      this.propositional = propositional;
      this.formulas = formulas;
      this.brackets = brackets;
    }
    public State run(State old) {
      // Random formulas use five letters and no exotic operators.
      RandomFormula r = new RandomFormula(5, propositional, false);
      Formula[] f = new Formula[formulas.length+9];
      for(int i = 0; i != formulas.length; i++) {
        f[i] = new Formula(formulas[i]);
      }
      // Adds nine random formulas after the fixed ones, with 2 + i/3 operators: three with 2,
      // three with 3 and three with 4.
      for(int i = 0; i != 9; i++) {
        f[formulas.length+i] = r.generate(2+ i / 3);
        // Without brackets, a random formula is redrawn until it has at least 1 + i/5 places where
        // precedence drops brackets: one for i < 5, two from i = 5 on.
        while(!brackets && countBracketPrecedence(f[formulas.length+i]) < 1 + i / 5) {
          f[formulas.length+i] = r.generate(2+ i / 3);
        }
      }
      SyntaxTask[] tasks = new SyntaxTask[f.length];
      for(int i = 0; i != f.length; i++)
        tasks[i] = new SyntaxTask(
          (brackets ? "Erzeuge die Formel '" :
            "Erzeuge eine Formel äquivalent zu '")
          + formatFormula(f[i], brackets)+"'"+" schrittweise. Wähle '\u2139' für Hilfe.",
          brackets, new Formula[] {f[i]}
        );
      // The editor boxes are shown fully bracketed, while each task compares answers in its own
      // bracket style set above.
      return new Syntax(old, id, propositional, false, tasks, true, false);
    }
  }

  class ProblemSyntaxRandom extends Problem {
    boolean propositional;
    boolean brackets;
    Range[] ranges;
    ProblemSyntaxRandom(String[] depends, String label, boolean propositional, boolean brackets) {
      super("",depends,label,new String[] {"Zufällige Formel nachbauen (optional)"});
      this.propositional = propositional;
      this.brackets = brackets;
      // Adjustable parameters for the random task: number of operators, and number of distinct
      // letters or constants.
      ranges = new Range[] {
        new Range("Operatoren", 2, 12, 8),
        new Range(propositional?"Satzbuchstaben":"Individuenkonst.",1,5,3)
      };
    }
    public State run(State old) {
      // ParamSelect returns old when Done is pressed, and the anonymous subclass intercepts
      // exactly that return to build the task.
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if(s == this.old) {
            Formula f;
            while(true) {
              // The number of distinct letters is capped at operators + 1, the most that a formula
              // with that many binary operators can contain, because make() loops until the count
              // matches.
              f = make(ProblemSyntaxRandom.this.propositional,true,min(ranges[1].value,ranges[0].value+1),ranges[0].value);
              if(ProblemSyntaxRandom.this.brackets || countBracketPrecedence(f) >= ranges[0].value/2) break;
            }
            return new Syntax(this.old, "", ProblemSyntaxRandom.this.propositional, true,
              new SyntaxTask[] {
                new SyntaxTask("Erzeuge die Formel '"+formatFormula(f, ProblemSyntaxRandom.this.brackets)+"'"+" schrittweise. Wähle '\u2139' für Hilfe.",
                  ProblemSyntaxRandom.this.brackets, new Formula[] {f}
                )
              }, true, false
            );
          }
          return s;
        }
      };
    }
  }

  /**
   * infos[0] is the title and infos[1..] are the pages. Pages are nested from the last, so the
   * first page shows first and Next walks forward until old returns. With fewer than two entries
   * old itself is returned.
   */
  public State makeInfos(State old, String[] infos) {
    State s = old;
    if(infos != null && infos.length >= 2)
      for(int i = infos.length-1; i != 0; i--)
        s = new Info(s, infos[0], infos[i]);
    return s;
  }
  /**
   * Returns a new array with e in front; for example 'a' and ['b', 'c'] give ['a', 'b', 'c'].
   */
  public String[] prepend(String e, String[] l) {
    String[] r = new String[l.length+1];
    r[0] = e;
    for(int k = 0; k!=l.length; k++)
      r[k+1] = l[k];
    return r;
  }

  /**
   * Post-order list of the compound parts of f, used as truth-table columns. Sentence letters are
   * left out, atoms and quantified formulas are kept whole without descending, and each connective
   * comes after its parts. For '&-p0p1' the list is ['-p0', '&-p0p1'].
   */
  public void subformulas(Formula f, List<Formula> sf) {
    if (          f.op == opSentence) {return;}
    if (          f.op == opPredicate || f.op == opRelation
        || f.op == opIdentity || f.isQuantification()) {}
    else {
      for (Formula g : f.subformulas) {
        subformulas(g, sf);
      }
    }
    sf.add(f);
  }

  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }

    public State run(State old) {
      State s = old;
      final State back = old; // inside a page, `old` is that page's own predecessor
      if (infos.length < 2) {return s;}
      for (int i = infos.length - 1; i != 0; --i) {
        s = new Info(s, infos[0], infos[i]) {
          public State click(float x, float y) {
            State s = super.click(x, y);
            // The problem counts as solved only when a click hands back the state that run() was
            // given, that is, when the reader has gone past the last page.
            if (s == back) {config.setSolved(id);}
            return s;
          }
        }; //chained infos
      } //for i
      return s;
    } //run
  }

  /**
   * An empty set gives an empty string, so a proof with no premises reads as just the turnstile
   * and the target.
   */
  public String formatFormulaSet(Formula[] f) {
    if (f.length == 0) {return "";}
    String s = "{" + formatFormula(f[0]);
    for (int i = 1; i != f.length; ++i) {
      s += ", " + formatFormula(f[i]);
    }
    return s + "}";
  }

  /**
   * Sequent for a derivation task, premises then the turnstile and the target. formatImplication
   * below builds the same with the semantic consequence sign.
   */
  public String formatProof(Formula[] premises, Formula target) {
    String s = formatFormulaSet(premises);
    s += '⊦' + formatFormula(target);
    return s;
  }

  public String formatImplication(Formula[] premises, Formula target) {
    String s = formatFormulaSet(premises);
    s += '⊧' + formatFormula(target);
    return s;
  }

  /**
   * Lays out rows of problem buttons. Each inner array is a group; groups flow left to right with
   * an extra unit between them and wrap as a whole when they do not fit. An empty group forces a
   * line break.
   */
  class ProblemSet extends State {
    State old;
    Map<Button, Problem> problems;
    ProblemSet(State old, Problem[][] infos) {
      this.old = old;
      // buttonHub is a field declared further down. Field initialisers run before the constructor
      // body, so it is already set here.
      buttons.add(buttonHub);
      problems = new HashMap<Button, Problem>();
      float x = 0, y = 0;
      for (int i = 0; i != infos.length; ++i) {
        // A group's width is the sum of its button widths plus 0.5 per button, minus the trailing
        // gap.
        double w = -0.5;
        for (int j = 0; j != infos[i].length; ++j) {
          w += max(2, 0.5f * ceil(2 * myTextWidth(filterFormula(infos[i][j].label)) + 1.5f)) + 0.5f;
        }
        // Rows sit 2.5 units apart going down. A button's width is its label width doubled, plus
        // 1.5, rounded up to whole numbers and halved, at least 2: a label 3.2 units wide gives a
        // width of 4.
        if (x != 0 && x + w > 32 || infos[i].length == 0) {x = 0; ++y;}
        for (int j = 0; j != infos[i].length; ++j) {
          Button b = new Button(infos[i][j].label, x, 2.5f * y, max(2, 0.5f * ceil(2 * myTextWidth(filterFormula(infos[i][j].label)) + 1.5f)), 2);
          buttons.add(b);
          problems.put(b, infos[i][j]);
          x += b.w + 0.5f;
        }
        // One more unit after a group, on top of the 0.5 gap after its last button.
        if (infos[i].length != 0) ++x;
      }
      select(null);
    }

    Button buttonHub = new Button("Hub", 27.5f, 15, 4.5f, 2);

    Button selected = null;

    /**
     * Keeps one marked button, the current selection.
     */
    public void select(Button b) {
      if (selected != null) {selected.mark = false;}
      selected = b;
      if (selected != null) {selected.mark = true;}
    }

    /**
     * The enabled and done flags are recomputed from the solved set on each paint, so problems
     * solved in an exercise unlock on return without rebuilding this screen.
     */
    public void paint() {
      if (selected != null) {
        fill(BLACK); textFont(nFont);
        textAlign(LEFT);
        myText(problems.get(selected).infos[0], 0, 16);
      }
      for (Map.Entry<Button, Problem> e : problems.entrySet()) {
        Button b = e.getKey();
        Problem p = e.getValue();
        b.enabled = true;
        // A problem is enabled when all ids in its requires list are solved; an empty list leaves
        // it enabled.
        for (String s : p.requires) {
          b.enabled &= config.isSolved(s);
        }
        b.done = config.isSolved(p.id);
      }
      super.paint();
    }

    public State click(float x, float y) {
      Button b = find(x, y);
      if (b == buttonHub) {return old;}
      else if (b != null && b == selected) {
        // Clicking the selected button again starts it. A ProblemInfo shows its own pages; other
        // problems get their info pages stacked in front of the exercise, which appears after the
        // last page.
        return problems.get(selected) instanceof ProblemInfo ? problems.get(selected).run(this) : makeInfos(problems.get(selected).run(this), problems.get(selected).infos);
      }
      else {select(b); redraw(); return this;}
    }
  }

  /**
   * Top menu. Each Planet is a button holding a grid of problems and showing the share solved.
   */
  class Hub extends State {
    State old;

    /**
     * A button that carries its problem grid and its description. The percentage in its label is
     * refreshed by update().
     */
    class Planet extends Button {
      String baseLabel;
      String info;
      Problem[][] problems;

      Planet(float x, float y, String label, String info, Problem[][] problems) {
        super(label, x, y, 6, 5.5f);
        this.baseLabel = label; this.info = info; this.problems = problems;
        update();
      }

      /**
       * Counts only problems with a non-empty id, since the random and free problems have none.
       */
      public void update() {
        int solved = 0, total = 0;
        for (int i = 0; i != problems.length; ++i) {
          for (int j = 0; j != problems[i].length; ++j) {
            if (! problems[i][j].id.equals("")) {
              ++total;
              if (config.isSolved(problems[i][j].id)) {
                ++solved;
              }
            }
          }
        }
        // max(1, total) avoids a division by zero for a planet with no tracked problems. With 3 of
        // 8 solved, the label shows 37%.
        label = baseLabel + "\n" + 100 * solved / max(1, total) + "%";
      }
    }

    Planet curPlanet;
    boolean update = false;

    /**
     * The problem sets are built here, reading Config and the JSON problem files at that moment.
     */
    Hub(State old) {
      this.old = old;
      buttons.add(new Planet( 0,  3, "ℒᴀʟ\nSyntax"      , "Syntax der formalen Aussagenlogik"              , makeProblemsLProp()));
      buttons.add(new Planet(6.5f, 3, "ℒᴀʟ\nSemantik"    , "Semantik der formalen Aussagenlogik"            , makeProblemsSemanticsLProp()));
      buttons.add(new Planet(13,  3, "Eigenschaften\nBeziehungen",
                                                                 "Logische Eigenschaften und Beziehungen"      , makeProblemsTruthTable()));
      buttons.add(new Planet(19.5f, 3, "ℒᴀʟ\nTableaux"   , "Tableaux für Aussagenlogik"                     , makeProblemsTruthTreePropositional()));
      buttons.add(new Planet(26,  3, "ℒᴀʟ\nKNS"          , "Kalkül natürlichen Schließens für Aussagenlogik", makeProblemsProof(true)));
      buttons.add(new Planet( 0,  9, "ℒᴘʟ₁\nSyntax"     , "Syntax der formalen Prädikatenlogik"            , makeProblemsLPred()));
      buttons.add(new Planet(6.5f, 9, "ℒᴘʟ₁\nSemantik"   , "Semantik der formalen Prädikatenlogik"          , makeProblemsSemanticsLPred()));
      buttons.add(new Planet(19.5f, 9, "ℒᴘʟ₁\nTableaux"  , "Tableaux für Prädikatenlogik"                    , makeProblemsTruthTreePredicate()));
      buttons.add(new Planet(26,  9, "ℒᴘʟ₁\nKNS"         , "Kalkül natürlichen Schließens für Prädikatenlogik",
                             makeProblemsProof(false)));
      setCurPlanet(null);
      // Writes the dependency graph of all problems to a file each time a Hub is built.
      saveDependencies();
    }

    /**
     * Emits Graphviz dot text: each planet becomes a cluster with its own pastel fill and each
     * requires entry becomes an edge to the problem.
     */
    public void saveDependencies() {
      List<String> deps = new ArrayList<String>();
      deps.add("strict digraph {");
      deps.add("  rankdir=\"LR\"");
      deps.add("  ranksep=\"2.5 equally\"");
      int curcolor = 0;
      // The colour indices are listed in a fixed order, one per planet in insertion order; there
      // are nine for the nine planets.
      int[] colors = {8, 3, 9, 6, 4, 1, 7, 5, 2};
      for (Button b : buttons) {
        if (!(b instanceof Planet)) {continue;}
        Planet pl = (Planet)b;
        deps.add("  subgraph cluster_" + curcolor + " {");
        for (Problem[] ps : pl.problems) {
          for (Problem p : ps) {
            if (p.id.equals("")) {continue;}
            deps.add("    " + p.id + " [shape=box, style=filled, fillcolor=\"/pastel19/" + colors[curcolor] + "\"]");
            for (String s : p.requires) {
              deps.add("    " + s + " -> " + p.id);
            }
          }
        }
        deps.add("  }");
        ++curcolor;
      }
      deps.add("}");
      saveStrings("dependencies.dot", deps.toArray(new String[0]));
    }

    /**
     * Keeps one marked planet, whose description is shown at the bottom.
     */
    public void setCurPlanet(Planet p) {
      if (curPlanet != null) {curPlanet.mark = false;}
      curPlanet = p;
      if (curPlanet != null) {curPlanet.mark = true;}
    }

    /**
     * A planet is enabled when at least one of its problems has all its requirements solved. A
     * problem with an empty requires list counts as available.
     */
    public void paint() {
      for (Button b : buttons) {
        if (!(b instanceof Planet)) {continue;}
        Planet pl = (Planet)b;
        pl.enabled = false;
        for (Problem[] ps : pl.problems) {
          for (Problem p : ps) {
            boolean all = true;
            for (String s : p.requires) {
              all &= config.isSolved(s);
            }
            pl.enabled |= all;
          }
        }
      }
      fill(BLACK);
      textAlign(LEFT);
      textFont(eFont); scale(2);
      myText("Hub", 0, 0);
      scale(0.5f);
      textFont(nFont);
      if (curPlanet != null) {
        myText(curPlanet.info, 0, 16);
      }
      // The label refresh is deferred to the first paint after returning from a ProblemSet; click
      // sets update for it.
      if (update) {curPlanet.update(); update = false;}
      super.paint();
    }

    /**
     * Each button here is a Planet, so the cast holds. A click on empty space passes null and
     * clears the selection.
     */
    public State click(float x, float y) {
      Button b = find(x, y);
      if (b != null && b == curPlanet) {update = true; return new ProblemSet(this, curPlanet.problems);}
      else {setCurPlanet((Planet)b); redraw(); return this;}
    }
  }

  /**
   * Draws random formulas until the number of distinct letters used equals sentences; in predicate
   * logic the letters are individual constants. Callers choose sentences no larger than operators
   * + 1, the most atoms that operators binary nodes can hold.
   */
  public Formula make(boolean propositional, boolean exotic, int sentences, int operators) {
    RandomFormula r = new RandomFormula(numMarks(propositional ? opSentence : opIndConst), propositional, exotic);
    Formula f;
    Set<Integer> s;
    do {
      f = r.generate(operators);
      s = new TreeSet<Integer>();
      f.allTerminals(propositional ? opSentence : opIndConst, s);
    } while (s.size() != sentences);
    return f;
  }

  /**
   * Overlay of plus and minus steppers, one row per Range, stacked upward from y = 11. The buttons
   * list is Done followed by a minus and plus pair per range, so range i owns indices 2i+1 and
   * 2i+2. Done returns old, which subclasses detect to start the exercise.
   */
  class ParamSelect extends State {
    State old;
    Range[] ranges;
    Button buttonDone = new Button("Fertig", 12.5f, 12.5f, 7, 2);
    ParamSelect(State old, Range[] ranges) {
      this.old = old;
      this.ranges = ranges;
      buttons.add(buttonDone);
      for (int i = 0; i != ranges.length; ++i) {
        // Minus at x = 19 and plus at x = 21, with the value drawn between them at 20.5.
        buttons.add(new Button("-", 19, 11 - 1.5f * i, 1, 1));
        buttons.add(new Button("+", 21, 11 - 1.5f * i, 1, 1));
      }
    }

    public void paint() {
      old.paint();
      noStroke();
      fill(WHITE, 191);
      rect(0, 0, 32, 17);
      fill(LTGRAY);
      rect(9.5f, 12 - 1.5f * ranges.length, 13, 3 + 1.5f * ranges.length, 1);
      fill(BLACK); textFont(nFont);
      textAlign(RIGHT);
      for (int i = 0; i != ranges.length; ++i) {
        myText(ranges[i].name + ":", 18.5f, 11 - 1.5f * i);
      }
      textAlign(CENTER);
      for (int i = 0; i != ranges.length; ++i) {
        myText("" + ranges[i].value, 20.5f, 11 - 1.5f * i);
      }
      super.paint();
    }

    /**
     * Done is tested first and directly, so it returns old without changing any value.
     */
    public State click(float x, float y) {
      if (buttonDone.inside(x, y)) {return old;}
      for (int i = 0; i != ranges.length; ++i) {
        // Steps stop at the bounds, so the value stays within [min, max].
        if (buttons.get(2*i+1).inside(x, y)) {
          if (ranges[i].value > ranges[i].min) {--ranges[i].value;}
        }
        if (buttons.get(2*i+2).inside(x, y)) {
          if (ranges[i].value < ranges[i].max) {++ranges[i].value;}
        }
      }
      redraw();
      return this;
    }
  }

  /**
   * Rows of the propositional syntax planet. Empty arrays act as line breaks in ProblemSet.
   * Formula strings are in prefix notation; for example '>p0#p1p2' is p0 implies (p1 iff p2).
   */
  public Problem[][] makeProblemsLProp() {
    return new Problem[][] {
      //Info
      {new ProblemInfo("lang_formal", new String[] {
         },
         "Formale Logik", toArray(translations.getJSONArray("lang_formal"))),
      },
      {},
      {new ProblemLanguageMarks("lang_propositional_signs", new String[] {
           "lang_formal"},
         "Vokabular", true, toArray(translations.getJSONArray("lang_propositional_signs"))),
      },
      {},
      {new ProblemSyntaxIntro("lang_propositional_syntax", new String[] {
           "lang_propositional_signs",
         },
         "Syntax", toArray(translations.getJSONArray("lang_propositional_syntax")),
         true, new String[] {"-p1", "&p0p1", "-vp0p1", ">p0-p1", "#p2p2", "&vp0p1p2", ">p0#p1p2"}, true),
       new ProblemSyntaxRandom(new String[] {
           "lang_propositional_syntax",
         }, "Zufall", true, true),
       new ProblemWFF("lang_propositional_wff", new String[] {
           "lang_propositional_syntax"},
         "WFF erkennen", new String[]{"Wohlgeformte Formeln identifizieren"}, true),
       new ProblemFormulaOperators("lang_propositional_formula_operators", new String[] {
           "lang_propositional_syntax"},
         "Hauptoperator", toArray(translations.getJSONArray("lang_propositional_formula_operators")), true, true),
       new ProblemFormulaType("lang_propositional_formula_types", new String[] {
           "lang_propositional_formula_operators"},
         "Formeltyp", toArray(translations.getJSONArray("lang_propositional_formula_types")), true, true),
      },
      {},
      //Klammern
      {new ProblemSyntaxIntro("lang_propositional_brackets", new String[] {
           "lang_propositional_syntax",
         },
         "Klammern", toArray(translations.getJSONArray("lang_propositional_brackets")),
         true, new String[] {"&p0p1", "&-p0p1", "vvp0p1p2", ">vp1p2&p2p3"}, false),
       new ProblemSyntaxRandom(new String[] {
           "lang_propositional_brackets",
         }, "Zufall", true, false),
       new ProblemFormulaOperators("lang_propositional_formula_bracket_operators", new String[] {
            "lang_propositional_brackets", "lang_propositional_formula_operators",
          },
          "Hauptoperator", new String[] {"Bestimme Hauptoperator"}, true, false),
      },
      };
  }

  /**
   * Rows of the predicate syntax planet. For example, 'Ax0>P0x0Ex1=x0x1' says that for all x0, P0
   * of x0 implies that some x1 equals x0.
   */
  public Problem[][] makeProblemsLPred() {
    return new Problem[][] {
      //Syntax
      {new ProblemLanguageMarks("lang_predicate_signs", new String[] {
           "lang_propositional_signs"},
         "Vokabular", false, toArray(translations.getJSONArray("lang_predicate_signs"))),
      },
      {},
      {new ProblemSyntaxIntro("lang_predicate_syntax", new String[] {
           "lang_predicate_signs", "lang_propositional_syntax",
         },
         "Syntax", toArray(translations.getJSONArray("lang_predicate_syntax")), false, new String[] {"P1a2", "R2a1a4", "-=a1a2", ">P2a1-R1a0a0", "Ax0P0x0", "Ex0Ax1R0x0x1", "Ax0>P0x0Ex1=x0x1"}, true),
       new ProblemSyntaxRandom(new String[] {
           "lang_predicate_syntax",
         }, "Zufall", false, true),
       new ProblemWFF("lang_predicate_wff", new String[] {
           "lang_predicate_syntax"},
         "WFF erkennen", new String[]{"Wohlgeformte Formeln identifizieren"}, false),
       new ProblemFormulaOperators("lang_predicate_formula_operators", new String[] {
           "lang_predicate_syntax", "lang_propositional_formula_operators"},
         "Hauptoperator", new String[]{"Hauptoperator"}, false, true),
       new ProblemFormulaType("lang_predicate_formula_types", new String[] {
           "lang_propositional_formula_types", "lang_predicate_formula_operators"},
         "Formeltyp", toArray(translations.getJSONArray("lang_predicate_formula_types")), false, true),
      },
      };
  }
  /**
   * The texts embed schematic formulas in '$...$', printed through filterFormula by textWriter.
   * The truth marks are copied into the opSentence text once, when setup() calls this.
   */
  public HashMap<Operator, String> initGuides() {
    HashMap<Operator, String> r = new HashMap<Operator, String>();
    r.put(opSentence, "Ein Formel kann wahr (" + config.get(opTrue) + ") oder falsch (" + config.get(opFalse) + ") sein.");
    r.put(opNOT, "Eine Formel '$-S0$' ist wahr genau dann, wenn '$S0$' falsch ist.");
    r.put(opAND, "Eine Formel '$S0&S1$' ist wahr genau dann, wenn sowohl '$S0$' als auch '$S1$' wahr sind.");
    r.put(opOR, "Eine Formel '$S0vS1$' ist wahr genau dann, wenn '$S0$' oder '$S1$' wahr ist.");
    r.put(opIFTHEN, "Eine Formel '$S0>S1$' ist wahr genau dann, wenn '$S0$' falsch oder '$S1$' wahr ist.");
    r.put(opIF, "Eine Formel '$S0<S1$' ist wahr genau dann, wenn '$S0$' wahr oder '$S1$' falsch ist.");
    r.put(opIFF, "Eine Formel '$S0#S1$' ist wahr genau dann, wenn '$S0$' den selben Wahrheitswert hat wie '$S1$'.");
    r.put(opXOR, "Eine Formel '$S0+S1$' ist wahr genau dann, wenn entweder '$S0$' oder '$S1$' wahr ist.");
    r.put(opNAND, "Eine Formel '$S0^S1$' ist wahr genau dann, wenn nicht sowohl '$S0$' als auch '$S1$' wahr sind.");
    r.put(opNOR, "Eine Formel '$S0_S1$' ist wahr genau dann, wenn sowohl weder '$S0$' noch '$S1$' wahr sind.");
    r.put(opPredicate, "Eine Formel '$B0b0$' ist wahr genau dann, wenn die Extension von '$b0$' in der Extension von '$B0$' vorkommt.");
    r.put(opRelation, "Eine Formel '$C0b0b1$' ist wahr genau dann, wenn die Extension von '$b0$' und '$b1$' als Paar in der Extension von '$C0$' vorkommen.");
    r.put(opIdentity, "Eine Formel '$b0=b1$' ist wahr genau dann, wenn '$b0$' und '$b1$' die gleiche Extension haben.");
    r.put(opFORALL, "Eine Formel '$Ac0S0(c0)$' ist wahr genau dann, wenn '$S0(b0)$' für jede Interpretation, die sich nur in der Extension von '$b0$' unterscheidet, wahr ist.");
    r.put(opEXISTS, "Eine Formel '$Ec0S0(c0)$' ist wahr genau dann, wenn '$S0(b0)$' für eine Interpretation, die sich nur in der Extension von '$b0$' unterscheidet, wahr ist.");
    return r;
  }
  
  /**
   * Holds either a propositional valuation, where truths lists the indices of the true sentence
   * letters, or a first-order structure: a universe of element names and maps from constant,
   * predicate and relation indices to an element, a set of elements and a set of pairs. Elements
   * are referred to by universe index.
   */
  class Interpretation {
    Set<Integer> truths; // NOTE: arbitrary index for Sentence Mark
    String[] universe;
    Map<Integer, Integer> individuals; // NOTE: index for universe
    Map<Integer, Set<Integer>> predicates; // NOTE: index for universe
    Map<Integer, Set<IntPair>> relations; // NOTE: index for universe
    
    /**
     * Resolves a term to a universe index: a constant through individuals, a variable through the
     * current bindings. An unbound name or any other node throws.
     */
    private int value(Formula f, Map<Integer, Integer> variables) {
      if (f.op == opIndConst && individuals.get(f.value) != null) return individuals.get(f.value);
      if (f.op == opIndVar && variables.get(f.value) != null) return variables.get(f.value);
      throw new RuntimeException("individual not found");
    }
    
    public boolean evaluate(Formula f) { return evaluate(f, new HashMap<Integer, Integer>()); }
    
    /**
     * Truth tables of the binary connectives. IF is the converse of IFTHEN: it is false only when
     * the left side is false and the right side true.
     */
    private boolean evaluate(Operator op, boolean l, boolean r) {
           if (op == opAND   ) { if ( l &&  r ) return true; else return false; }
      else if (op == opOR    ) { if (!l && !r) return false; else return true; }
      else if (op == opIFTHEN) { if ( l && !r) return false; else return true; }
      else if (op == opIF    ) { if (!l &&  r) return false; else return true; }
      else if (op == opIFF   ) { if ( l ==  r) return true; else return false; }
      else if (op == opXOR   ) { return l ^ r; }
      else if (op == opNAND  ) { if ( l &&  r) return false; else return true; }
      else if (op == opNOR   ) { if (!l && !r) return true; else return false; }
      throw new RuntimeException("cannot evaluate");
    }
    
    /**
     * Quantifiers copy the bindings before rebinding their variable, so the caller's map is
     * untouched, and the loop stops at the first counterexample or witness.
     */
    private boolean evaluate(Formula f, Map<Integer, Integer> variables) {
      if (f.op == opPredicate)
        return predicates.get(f.value).contains(value(f.get(0), variables));
      else if (f.op == opRelation)
        return relations.get(f.value).contains(new IntPair(value(f.get(0), variables), value(f.get(1), variables)));
      else if (f.op == opIdentity)
        return value(f.get(0), variables) == value(f.get(1), variables);
      else if (f.op == opFORALL) {
        Map<Integer, Integer> myVariables = new HashMap<Integer, Integer>(variables);
        // Over an empty universe FORALL is true and EXISTS below is false.
        for (int i = 0; i != universe.length; i++) {
          myVariables.put(f.get(0).value, i);
          if (!evaluate(f.get(1), myVariables)) return false;
        }
        return true;
      } else if (f.op == opEXISTS) {
        Map<Integer, Integer> myVariables = new HashMap<Integer, Integer>(variables);
        for (int i = 0; i != universe.length; i++) {
          myVariables.put(f.get(0).value, i);
          if (evaluate(f.get(1), myVariables)) return true;
        }
        return false;
      }
      else if (f.op == opSentence) return truths.contains(f.value);
      else if (f.op == opNOT) return !evaluate(f.get(0), variables);
      // Every operator not handled above is treated as binary and goes to the truth tables above.
      return evaluate(f.op, evaluate(f.get(0), variables), evaluate(f.get(1), variables));
    }
  }
  
  /**
   * Makes half the letters true, rounded down: for 5 letters, the first two entries of a random
   * permutation of 0..4. truths is the only field set, so it suits propositional formulas only.
   */
  public Interpretation randomInterpretation(int numSentences) {
    Interpretation r = new Interpretation();
    r.truths = new TreeSet<Integer>();
    int[] p = randomPermutation(numSentences);
    for (int i = 0; i != numSentences / 2; i++)
      r.truths.add(p[i]);
    return r;
  }
  
  /**
   * Elements are named '1' to numElements. Each constant gets a random element. numPredicates and
   * numRelations are counts of random insertions spread over random letters, so duplicate draws
   * leave the sets smaller than those counts.
   */
  public Interpretation randomInterpretation(int numElements, int numPredicates, int numRelations) {
    Interpretation r = new Interpretation();
    r.universe = new String[numElements];
    r.individuals = new HashMap<Integer, Integer>();
    r.predicates = new HashMap<Integer, Set<Integer>>();
    r.relations = new HashMap<Integer, Set<IntPair>>();
    
    for (int i = 0; i != numElements; i++) r.universe[i] = "" + (i+1);
    for (int i = 0; i != numMarks(opIndConst); i++)
      r.individuals.put(i, (int) random(numElements));
    for (int i = 0; i != numMarks(opPredicate); i++) r.predicates.put(i, new TreeSet<Integer>());
    // A random predicate receives a random element on each pass.
    for (int i = 0; i != numPredicates; i++)
      r.predicates.get((int) random(r.predicates.size())).add((int) random(numElements));
    for (int i = 0; i != numMarks(opRelation); i++) r.relations.put(i, new TreeSet<IntPair>());
    for (int i = 0; i != numRelations; i++)
      r.relations.get((int) random(r.relations.size())).add(new IntPair((int) random(numElements), (int) random(numElements)));
      
    return r;
  }
  
  /**
   * First character of the configured true or false mark; the tests store and compare these
   * characters.
   */
  public char markTruthValue(boolean b) {
    return (b? config.get(opTrue) : config.get(opFalse)).charAt(0);
  }
  
  /**
   * Shows an interpretation and a list of formulas whose truth values are entered in order. Below
   * difficulty 1 the guide text is shown, below 2 the hint works, below 3 a wrong value is
   * refused, from 3 any value is accepted and rows can be clicked, and below 4 the parts of the
   * current formula are highlighted.
   */
  class InterpretationTest extends State {
    State old;
    String id;
    Interpretation interp;
    List<Formula> formulas;
    int difficulty;
    char[] status;
    int curline;
    int skip;
    
    Button buttonTrue;
    Button buttonFalse;
    Button buttonHint;
    Button buttonDone;
    
    InterpretationTest(State old, String id, Interpretation interp, List<Formula> formulas, int difficulty) {
      this.old = old;
      this.id = id;
      this.interp = interp;
      this.formulas = formulas;
      this.difficulty = difficulty;
      
      buttonTrue = new Button(config.get(opTrue), 27.5f, 0, 2, 2);
      buttonFalse = new Button(config.get(opFalse), 30, 0, 2, 2);
      buttonHint = new Button("Tipp", 27.5f, 2.5f, 4.5f, 2);
      buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);
      
      // '-' marks a cell not yet answered.
      status = new char[formulas.size()];
      for (int i = 0; i != status.length; i++) status[i] = '-';
      curline = 0;
      buttons.add(buttonTrue);
      buttons.add(buttonFalse);
      buttons.add(buttonHint);
      buttons.add(buttonDone);
      
      // From difficulty 2 on the hint button is disabled.
      if (difficulty >= 2) buttonHint.enabled = false;
    }
    
    public void paint() {
      fill(BLACK);
      textFont(nFont);
      textAlign(CENTER);
      
      int line = 0;
      
      // A propositional interpretation has truths and a predicate one has a universe. In the
      // letter row, a letter that is a direct child of the current formula gets a blue background.
      if (interp.truths != null) {
        for (int i = 0; i != numMarks(opSentence); i++) {
          if (difficulty < 4 && curline < status.length)
            for (Formula sf: formulas.get(curline).subformulas)
              if (sf.op == opSentence && sf.value == i) {
                fill(LTBLUE);
                myRect(2.5f*i, line, 2, 1);
                fill(BLACK);
              }
          myText(formatMark(opSentence, i) + ": " + markTruthValue(interp.truths.contains(i)), 1 + 2.5f * i, line);
        }
        ++line;
      }
      
      textAlign(LEFT);
      
      if (interp.universe != null) {
        // Assumes a non-empty universe, since element 0 starts the list.
        String s = "U: {" + interp.universe[0];
        for (int i = 1; i != interp.universe.length; i++) {
          s += ", " + interp.universe[i];
        }
        s += '}';
        myText(s, 0, line++);
        for (int i = 0; i != numMarks(opIndConst); i++) {
          myText(formatMark(opIndConst, i) + ": " + interp.universe[interp.individuals.get(i)], 4 * i, line);
        }
        ++line;
        for (int i = 0; i != numMarks(opPredicate); i++) {
          s = formatMark(opPredicate, i) + ": {";
          boolean first = true;
          for (int e: interp.predicates.get(i)) {
            if (first) first = false; else s += ", ";
            s += interp.universe[e];
          }
          s += "}";
          myText(s, 0, line++);
        }
        for (int i = 0; i != numMarks(opRelation); i++) {
          s = formatMark(opRelation, i) + ": {";
          boolean first = true;
          for (IntPair p: interp.relations.get(i)) {
            if (first) first = false; else s += ", ";
            s += "\u27e8" + interp.universe[p.first] + "," + interp.universe[p.second] + "\u27e9";
          }
          s += "}";
          myText(s, 0, line++);
        }
      }
      
      noStroke();
      
      ++line;
      
      // skip records the row of the first formula, which click() uses for hit-testing.
      skip = line;
      for (int i = 0; i != status.length; i++) {
        if (i == curline) {
          fill(LTRED);
          myRect(0, line, 27, 1);
          fill(BLACK);
        }
        // Rows equal to a direct part of the current formula are highlighted, since a complex
        // formula is evaluated from its parts listed above it.
        if (difficulty < 4 && curline < status.length)
          for (Formula sf: formulas.get(curline).subformulas)
            if (formulas.get(i).equals(sf)) {
              fill(LTBLUE);
              myRect(0, line, 27, 1);
              fill(BLACK);
            }
        myText(formatFormula(formulas.get(i), false) + ": " + status[i], 0, line++);
      }
      
      // The guide appears only at difficulty 0 and while a row remains.
      if (difficulty < 1 && curline < formulas.size()) {
        textWriter(guides.get(formulas.get(curline).op), 27, 15);
      }
      
      super.paint();
    }
    
    /**
     * Writes the mark and moves to the next row. Once all rows are filled, curline equals
     * status.length and further input rings.
     */
    public void enter(boolean b) {
      if (curline < status.length && (difficulty >= 3 || b == interp.evaluate(formulas.get(curline)))) {
        status[curline++] = markTruthValue(b);
      } else {
        soundDing.play();
      }
    }
    
    /**
     * A cell holding neither truth mark counts as missing, and entered cells are compared with
     * evaluate(). An empty result means everything is right; otherwise the result is a message
     * tagged for textWriter.
     */
    public String check() {
      int missing = 0, error = 0;
      for (int i = 0; i != status.length; i++) {
        if (status[i] == config.get(opTrue).charAt(0) || status[i] == config.get(opFalse).charAt(0)) {
          if (status[i] != markTruthValue(interp.evaluate(formulas.get(i)))) ++error;
        }
        else ++missing;
      }
      
      return missing == 0 && error == 0? "" : "Es gibt <<red>> <<emph>> " + error + " <<normal>> Fehler und <<blue>> <<emph>> " + missing + " <<normal>> fehlende Werte.";
    }
    
    /**
     * Done opens a result message whose option index comes back through feedback().
     */
    public State click(float x, float y) {
      Button b = find(x, y);
      
      if (b == buttonDone) {
        String c = check();
        if (c.equals("")) {
          if (!id.equals("")) config.setSolved(id);
          soundWin.play();
          return new Message(this, "Alles richtig", "", new String[]{"zur Aufgabe", "zum Menü"});
        } else {
          soundDing.play();
          return new Message(this, "Nicht ganz richtig", c, new String[]{"zur Aufgabe", "zum Menü", "Korrektur"});
        }
      }
      if (b == buttonTrue) enter(true);
      if (b == buttonFalse) enter(false);
      // The hint enters the correct value through the same path as a typed one.
      if (b == buttonHint && curline < status.length) enter(interp.evaluate(formulas.get(curline)));
      // clicking a formula row selects it
      if (difficulty >= 3 && 0 <= x && x < 27 && skip <= y && y < skip + formulas.size())
      {
        // parseInt(y) truncates y to a row: with skip = 5, a click at y = 6.7 selects row 1.
        curline = parseInt(y) - skip;
      }
      redraw();
      return this;
    }
    
    /**
     * The keys w, W, t, T, 1 and l enter true; f, F and 0 enter false; any other key rings.
     */
    public State key(char code) {
      if (code == 'w' || code == 'W' || code == 't' || code == 'T' || code == '1' || code == 'l') enter(true);
      else if (code == 'f' || code == 'F' || code == '0') enter(false);
      else soundDing.play();
      redraw();
      return this;
    }
    
    /**
     * Option 1 leaves. Option 2 ('Korrektur') resets wrong or empty cells to '-' so they can be
     * entered again, while the cursor stays where it was.
     */
    public State feedback(int x) {
      if (x == 1) return old;
      else if (x == 2) {
        for (int i = 0; i != status.length; i++)
          if (status[i] != markTruthValue(interp.evaluate(formulas.get(i))))
            status[i] = '-';
        return this;
      }
      else return this;
    }
  }
  
  /**
   * Asks whether the interpretation is a model or a countermodel of the last formula in the list.
   * The list ends with the whole formula because its parts come first.
   */
  class Model extends InterpretationTest {
    Button buttonModel;
    Button buttonCounter;
    
    Model(State old, String id, Interpretation interp, List<Formula> formulas, int difficulty) {
      super(old, id, interp, formulas, difficulty);
      
      buttonModel = new Button("Modell", 0, 15, 7, 2);
      buttonCounter = new Button("Gegenmodell", 7.5f, 15, 7, 2);
      buttons.add(buttonModel);
      buttons.add(buttonCounter);
    }
    
    public void paint() {
      textAlign(LEFT);
      textFont(nFont);
      fill(BLACK);
      noStroke();
      myText("Was ist diese Interpretation für die Formel: '" + formatFormula(formulas.get(formulas.size() - 1)) + "'?", 0, 13.5f);
      
      super.paint();
    }
    
    /**
     * The table must be right before the choice is judged.
     */
    public String check() {
      String c = super.check();
      if (!c.equals("")) return c;
      if (buttonModel.mark == buttonCounter.mark) return "Wähle entweder 'Modell' oder 'Gegenmodell' aus.";
      // With correct values, the last row states the formula's truth. 'Modell' must be chosen
      // exactly when that row holds the true mark.
      if (markTruthValue(buttonModel.mark) != status[status.length - 1]) return "Die Interpretation ist ein " + (buttonModel.mark? "Gegenmodell" : "Modell");
      return "";
    }
    
    /**
     * Exactly one of the two choice buttons is marked at a time. Other clicks go to the test.
     */
    public State click(float x, float y) {
      if (buttonModel.inside(x, y)) { buttonCounter.mark = false; buttonModel.mark = true; }
      else if (buttonCounter.inside(x, y)) { buttonModel.mark = false; buttonCounter.mark = true; }
      else return super.click(x, y);
      redraw();
      return this;
    }
  }
  
  /**
   * Columns are the sentence letters, then the compound parts of f from subformulas(), so the last
   * column is f itself. The correct values are computed once into t, and status holds the entries
   * in the same column-major layout.
   */
  class TruthTableTest extends State {
    // the right table: values column by column, column c and line i at c*numLines+i
    class Table {
      /**
       * Number of rows, 2 to the power of the number of letters.
       */
      int numLines;
      boolean[] values;
    }
    
    State old;
    String id;
    String lesson;
    int difficulty;
    List<Integer> letters;
    Formula[] col;
    Table t = new Table();
    char[] status;
    int curcol;
    int curline;
    
    // layout of the last paint: left edge of each column (letters first) and the line height
    float[] colX;
    float lineH;
    
    Button buttonTrue;
    Button buttonFalse;
    Button buttonHint;
    Button buttonDone;
    
    TruthTableTest(State old, Formula f, int difficulty, String id, String lesson) {
      this.old = old;
      this.id = id;
      this.lesson = lesson;
      this.difficulty = difficulty;
      
      // The letters in ascending index order, one column each.
      letters = f.allTerminals(opSentence);
      List<Formula> sf = new ArrayList<Formula>();
      // The compound columns in bottom-up order, each after its parts.
      subformulas(f, sf);
      // A lone sentence letter still gets a column of its own, so the last column is f.
      if (sf.isEmpty()) sf.add(f);
      col = sf.toArray(new Formula[0]);
      
      // For example, 3 letters give 8 lines; with 4 compound columns that is 32 cells.
      t.numLines = 1 << letters.size();
      t.values = new boolean[col.length * t.numLines];
      // One interpretation per line, built from given(), and each column is evaluated in it.
      for (int i = 0; i != t.numLines; i++) {
        Interpretation interp = new Interpretation();
        interp.truths = new TreeSet<Integer>();
        for (int k = 0; k != letters.size(); k++)
          if (given(k, i)) interp.truths.add(letters.get(k));
        for (int c = 0; c != col.length; c++)
          t.values[c * t.numLines + i] = interp.evaluate(col[c]);
      }
      
      status = new char[t.values.length];
      for (int i = 0; i != status.length; i++) status[i] = '-';
      
      buttonTrue = new Button(config.get(opTrue), 27.5f, 0, 2, 2);
      buttonFalse = new Button(config.get(opFalse), 30, 0, 2, 2);
      buttonHint = new Button("Tipp", 27.5f, 2.5f, 4.5f, 2);
      buttonDone = new Button("Fertig", 27.5f, 15, 4.5f, 2);
      buttons.add(buttonTrue);
      buttons.add(buttonFalse);
      buttons.add(buttonHint);
      buttons.add(buttonDone);
      
      // the difficulty levels are those of InterpretationTest
      if (difficulty >= 2) buttonHint.enabled = false;
    }
    
    // value of letter k in line i: the first line has every letter true, the last every one false
    public boolean given(int k, int i) {
      return (i >> (letters.size() - 1 - k) & 1) == 0;
    }
    
    // draws a string at the current line height, so that long tables still fit
    public void cellText(String s, float x, float y) {
      pushMatrix();
      translate(x, y);
      scale(lineH);
      myText(s, 0, 0);
      popMatrix();
    }
    
    /**
     * Lays out the columns from the header widths, then draws the highlights, the separators, the
     * header and the cells.
     */
    public void paint() {
      textFont(nFont);
      int n = letters.size() + col.length;
      String[] head = new String[n];
      for (int k = 0; k != letters.size(); k++) head[k] = formatMark(opSentence, letters.get(k));
      for (int c = 0; c != col.length; c++) head[letters.size() + c] = formatFormula(col[c], false);
      float[] w = new float[n];
      float total = 0;
      for (int j = 0; j != n; j++) {
        // A column is at least 1.5 wide, or its header width plus 0.5.
        w[j] = max(1.5f, myTextWidth(head[j]) + 0.5f);
        total += w[j];
      }
      // The table stays left of x = 25 and above y = 15, the header line included.
      lineH = min(1, min(25 / total, 15f / (t.numLines + 1)));
      colX = new float[n + 1];
      // colX[j] is the left edge of column j and colX[n] the right edge of the table.
      for (int j = 0; j != n; j++) colX[j + 1] = colX[j] + lineH * w[j];
      float bottom = lineH * (t.numLines + 1);
      
      noStroke();
      if (curcol < col.length) {
        // the parts of the current column, below difficulty 4
        if (difficulty < 4)
          for (Formula part : col[curcol].subformulas)
            for (int j = 0; j != n; j++)
              if (j < letters.size() ? part.op == opSentence && part.value == letters.get(j) : col[j - letters.size()].equals(part)) {
                fill(LTBLUE);
                rect(colX[j], 0, colX[j + 1] - colX[j], bottom);
              }
        fill(LTRED);
        rect(colX[letters.size() + curcol], lineH * (curline + 1), colX[letters.size() + curcol + 1] - colX[letters.size() + curcol], lineH);
      }
      fill(GRAY);
      // Grey rules separate the letters from the formula columns and the header from the body.
      rect(colX[letters.size()] - 0.05f, 0, 0.1f, bottom);
      rect(0, lineH - 0.05f, colX[n], 0.1f);
      
      fill(BLACK);
      textAlign(CENTER);
      for (int j = 0; j != n; j++) {
        float x = 0.5f * (colX[j] + colX[j + 1]);
        cellText(head[j], x, 0);
        for (int i = 0; i != t.numLines; i++) {
          // Letter columns show the given values. Formula columns show the entries, where '-'
          // stays blank.
          char v = j < letters.size() ? markTruthValue(given(j, i)) : status[(j - letters.size()) * t.numLines + i];
          if (v != '-') cellText("" + v, x, lineH * (i + 1));
        }
      }
      
      if (difficulty < 1 && curcol < col.length) {
        textAlign(LEFT);
        textWriter(guides.get(col[curcol].op), 27, 15);
      }
      
      super.paint();
    }
    
    /**
     * The cursor cell is at curcol, curline; once the last column is filled curcol equals
     * col.length and further input rings.
     */
    public void enter(boolean b) {
      // Below difficulty 3 a wrong value only rings and the cursor stays on its cell.
      if (curcol < col.length && (difficulty >= 3 || b == t.values[curcol * t.numLines + curline])) {
        status[curcol * t.numLines + curline] = markTruthValue(b);
        // The cursor moves down the column, then on to the top of the next one.
        if (++curline == t.numLines) {
          curline = 0;
          ++curcol;
        }
      } else {
        soundDing.play();
      }
    }
    
    /**
     * Same scheme as InterpretationTest.check, over every cell of the table.
     */
    public String check() {
      int missing = 0, error = 0;
      for (int i = 0; i != status.length; i++) {
        if (status[i] == config.get(opTrue).charAt(0) || status[i] == config.get(opFalse).charAt(0)) {
          if (status[i] != markTruthValue(t.values[i])) ++error;
        }
        else ++missing;
      }
      return missing == 0 && error == 0? "" : "Es gibt <<red>> <<emph>> " + error + " <<normal>> Fehler und <<blue>> <<emph>> " + missing + " <<normal>> fehlende Werte.";
    }
    
    /**
     * Buttons are tested first; only clicks that miss every button can select a cell.
     */
    public State click(float x, float y) {
      Button b = find(x, y);
      
      if (b == buttonDone) {
        String c = check();
        if (c.equals("")) {
          if (!id.equals("")) config.setSolved(id);
          soundWin.play();
          return new Message(this, "Alles richtig", lesson, new String[]{"zur Aufgabe", "zum Menü"});
        } else {
          soundDing.play();
          return new Message(this, "Nicht ganz richtig", c, new String[]{"zur Aufgabe", "zum Menü", "Korrektur"});
        }
      }
      if (b == buttonTrue) enter(true);
      if (b == buttonFalse) enter(false);
      if (b == buttonHint && curcol < col.length) enter(t.values[curcol * t.numLines + curline]);
      // clicking a cell of a formula column selects it
      if (difficulty >= 3 && b == null && colX != null && lineH <= y && y < lineH * (t.numLines + 1))
        for (int c = 0; c != col.length; c++)
          if (colX[letters.size() + c] <= x && x < colX[letters.size() + c + 1]) {
            curcol = c;
            // parseInt(y / lineH) - 1 removes the header row: with lineH = 0.8, y = 2.1 gives row
            // 1.
            curline = parseInt(y / lineH) - 1;
          }
      redraw();
      return this;
    }
    
    public State key(char code) {
      if (code == 'w' || code == 'W' || code == 't' || code == 'T' || code == '1' || code == 'l') enter(true);
      else if (code == 'f' || code == 'F' || code == '0') enter(false);
      else soundDing.play();
      redraw();
      return this;
    }
    
    public State feedback(int x) {
      // 1 returns to the previous state, 2 clears the wrong cells so they can be filled again
      if (x == 1) return old;
      else if (x == 2) {
        for (int i = 0; i != status.length; i++)
          if (status[i] != markTruthValue(t.values[i]))
            status[i] = '-';
      }
      return this;
    }
  }
  
  /**
   * Menu entry. id is empty for untracked optional problems, requires lists the ids that must be
   * solved to unlock it, label is its button text, and infos holds the description first and, for
   * info pages, the page texts after it. run(old) builds the exercise with old as the state to
   * return to.
   */
  abstract class Problem {
    String id;
    String[] requires;
    String label;
    String[] infos;
    Problem(String id, String[] requires, String label, String[] infos) {
      this.id = id;
      this.requires = requires;
      this.label = label;
      this.infos = infos;
    }
    public abstract State run(State old);
  }

  class ProblemTruthTable extends Problem {
    Formula f;
    int difficulty;
    String lesson;
    ProblemTruthTable(String id, String[] depends, String label, String[] infos, Formula f, int difficulty, String lesson) {
      // Without info text, the description is the formula itself in full brackets.
      super(id, depends, label, infos.length != 0 ? infos : new String[] { formatFormula(f, true) });
      this.f = f;
      this.difficulty = difficulty;
      this.lesson = lesson;
    }
    public State run(State old) {
      return new TruthTableTest(old, f, difficulty, id, lesson);
    }
  }

  class ProblemTruthTableRandom extends Problem {
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 6, 5),
      new Range("Operatoren", 1, 12, 6),
      new Range("Satzbuchstaben", 1, 4, 3),
    };
    ProblemTruthTableRandom() {
      super("", new String[] { "sem_truth_table_complex" }, "Z",
            new String[] {"Zufällige Formel mit Wahrheitswerttabelle lösen"});
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if (s == this.old) {
            // operators is raised to letters - 1 so that make() can reach the requested number of
            // letters.
            return new TruthTableTest(this.old, make(true, true, ranges[2].value, max(ranges[2].value - 1, ranges[1].value)), ranges[0].value, "", "");
          }
          return s;
        }
      };
    }
  }

  class ProblemTruthTableSelect extends Problem {
    FormulaEditorTruthTable fe;
    ProblemTruthTableSelect() {
      super("", new String[] { "sem_truth_table_complex" }, "W",
            new String[] {"Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)"});
      // The editor is built once with no predecessor. run() sets its old before returning it, so
      // boxes built earlier stay in the editor between visits.
      fe = new FormulaEditorTruthTable(null);
    }
    public State run(State old) {
      fe.old = old;
      return fe;
    }
  }

  class ProblemInterpretation extends Problem {
    boolean propositional;
    int difficulty;
    Formula[] formulas;
    ProblemInterpretation(String id, String[] depends, String label, String[] infos, boolean propositional, int difficulty, String[] formulas) {
      super(id, depends, label, infos);
      this.propositional = propositional;
      this.formulas = new Formula[formulas.length];
      this.difficulty = difficulty;
      for (int i = 0; i != formulas.length; i++)
        this.formulas[i] = new Formula(formulas[i]);
    }
    /**
     * Propositional problems count the distinct letters in all formulas and make half of the
     * indices 0 to count - 1 true. Predicate problems get a fresh random structure.
     */
    public State run(State old) {
      Interpretation interp;
      if (propositional) {
        Set<Integer> s = new TreeSet<Integer>();
        for (Formula f: formulas) {
          f.allTerminals(opSentence, s);
        }
        // randomInterpretation(int) assigns truth only to indices 0 to count - 1, so the letters
        // used should be numbered from 0 without gaps, as in the formula lists here.
        interp = randomInterpretation(s.size());
      } else {
        // Six elements, eight predicate insertions and twelve relation insertions.
        interp = randomInterpretation(6, 8, 12);
      }
      List<Formula> f = new ArrayList<Formula>();
      for (Formula x: formulas)
        f.add(x);
      return new InterpretationTest(old, id, interp, f, difficulty);
    }
  }

  class ProblemInterpretationRandom extends Problem {
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 4, 4),
      new Range("Operatoren", 1, 8, 3),
      new Range("Formeln", 1, 8, 8)
    };
    boolean propositional;
    ProblemInterpretationRandom(String id, String[] depends, boolean propositional) {
      super(id, depends, "Z", new String[] {"Zufällige Interpretation"});
      this.propositional = propositional;
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if (s == this.old) {
            // The propositional variant makes two of the five letters true.
            Interpretation interp = ProblemInterpretationRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
            RandomFormula r = new RandomFormula(5, ProblemInterpretationRandom.this.propositional, true);
            List<Formula> f = new ArrayList<Formula>();
            for (int k = 0; k != ranges[2].value; k++)
              f.add(r.generate(ranges[1].value));
            return new InterpretationTest(this.old, ProblemInterpretationRandom.this.id, interp, f, ranges[0].value);
          }
          return s;
        }
      };
    }
  }

  class ProblemModelRandom extends Problem {
    Range[] ranges = {
      new Range("Schwierigkeit", 1, 4, 3),
      new Range("Operatoren", 1, 8, 6),
    };
    boolean propositional;
    ProblemModelRandom(String id, String[] depends, boolean propositional) {
      super(id, depends, "Z", new String[] {"Zufälliges Modell/Gegenmodell"});
      this.propositional = propositional;
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if (s == this.old) {
            Interpretation interp = ProblemModelRandom.this.propositional ? randomInterpretation(5) : randomInterpretation(6, 8, 12);
            RandomFormula r = new RandomFormula(5, ProblemModelRandom.this.propositional, true);
            List<Formula> f = new ArrayList<Formula>();
            // The random formula is split into its compound parts, so the list ends with the whole
            // formula, which Model asks about.
            subformulas(r.generate(ranges[1].value), f);
            return new Model(this.old, ProblemModelRandom.this.id, interp, f, ranges[0].value);
          }
          return s;
        }
      };
    }
  }

  /**
   * Which optional problems exist depends on the Config switches at the moment the Hub is built.
   */
  public Problem[] makeProblemsInterpretationOptional() {
    List<Problem> p = new ArrayList<Problem>();
    if (config.getUse(opXOR))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_xor", new String[] { "sem_propositional_interpretation" },
                                      "$+$", new String[] {"Interpretation der Antivalenz"}, true, 0, new String[] { "+p0p1", "+p1p0", "+p0p0", "+p1p1" }));
    if (config.getUse(opIF))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_if", new String[] { "sem_propositional_interpretation" },
                                      "$<$", new String[] {"Interpretation der Reflektion"}, true, 0, new String[] { "<p0p1", "<p1p0", "<p0p0", "<p1p1" }));
    if (config.getUse(opNAND))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_nand", new String[] { "sem_propositional_interpretation" },
                                      "$^$", new String[] {"Interpretation des Schefferschen Strichs"}, true, 0, new String[] { "^p0p1", "^p1p0", "^p0p0", "^p1p1" }));
    if (config.getUse(opNOR))
      p.add(new ProblemInterpretation("sem_propositional_interpretation_nor", new String[] { "sem_propositional_interpretation" },
                                      "$_$", new String[] {"Interpretation des Peirceschen Zeichens"}, true, 0, new String[] { "_p0p1", "_p1p0", "_p0p0", "_p1p1" }));
    p.add(new ProblemInterpretationRandom("", new String[] { "sem_propositional_interpretation_complex" }, true));
    Problem[] r = new Problem[p.size()];
    for (int i = 0; i != r.length; i++)
      r[i] = p.get(i);
    return r;
  }

  /**
   * Same selection as above, for single-operator truth tables.
   */
  public Problem[] makeProblemsTruthTableSemanticsOptional() {
    List<Problem> p = new ArrayList<Problem>();
    if (config.getUse(opXOR))
      p.add(new ProblemTruthTable("sem_truth_table_xor", new String[] { "sem_truth_table" },
                                  "$+$", new String[] {"Wahrheitswerttabelle für Antivalenz"}, new Formula("+p0p1"), 0, ""));
    if (config.getUse(opIF))
      p.add(new ProblemTruthTable("sem_truth_table_if", new String[] { "sem_truth_table" },
                                  "$<$", new String[] {"Wahrheitswerttabelle für Reflexion"}, new Formula("<p0p1"), 0, ""));
    if (config.getUse(opNAND))
      p.add(new ProblemTruthTable("sem_truth_table_nand", new String[] { "sem_truth_table" },
                                  "$^$", new String[] {"Wahrheitswerttabelle für Schefferschen Strich"}, new Formula("^p0p1"), 0, ""));
    if (config.getUse(opNOR))
      p.add(new ProblemTruthTable("sem_truth_table_nor", new String[] { "sem_truth_table" },
                                  "$_$", new String[] {"Wahrheitswerttabelle für Peirceschen Pfeil"}, new Formula("_p0p1"), 0, ""));
    Problem[] r = new Problem[p.size()];
    for (int i = 0; i != r.length; i++)
      r[i] = p.get(i);
    return r;
  }

  /**
   * Rows of the propositional semantics planet: translation, interpretation, models, and truth
   * tables with rising difficulty. Empty arrays are line breaks.
   */
  public Problem[][] makeProblemsSemanticsLProp() {
    return new Problem[][]{
      makeProblemsTranslation(true),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_propositional_interpretation", new String[]{"lang_propositional_syntax"},
                        "Interpretation", toArray(translations.getJSONArray("sem_propositional_interpretation"))),
        new ProblemInterpretation("sem_propositional_interpretation_neg", new String[] { "sem_propositional_interpretation" },
                                  "$-$", new String[] {"Interpretation der Negation"}, true, 0, new String[] { "-p0", "-p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_and", new String[] { "sem_propositional_interpretation" },
                                  "$&$", new String[] {"Interpretation der Konjunktion"}, true, 0, new String[] { "&p0p1", "&p1p0", "&p0p0", "&p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_or", new String[] { "sem_propositional_interpretation" },
                                  "$v$", new String[] {"Interpretation der Disjunktion"}, true, 0, new String[] { "vp0p1", "vp1p0", "vp0p0", "vp1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_cond", new String[] { "sem_propositional_interpretation" },
                                  "$>$", new String[] {"Interpretation der Implikation"}, true, 0, new String[] { ">p0p1", ">p1p0", ">p0p0", ">p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_iff", new String[] { "sem_propositional_interpretation" },
                                  "$#$", new String[] {"Interpretation des Bikonditional"}, true, 0, new String[] { "#p0p1", "#p1p0", "#p0p0", "#p1p1" }),
        new ProblemInterpretation("sem_propositional_interpretation_complex", new String[] { "sem_propositional_interpretation_neg", "sem_propositional_interpretation_and", "sem_propositional_interpretation_or", "sem_propositional_interpretation_cond", "sem_propositional_interpretation_iff" },
                                  "()", new String[] {"Geschachtelte Formeln", "Geschachtelte Formeln werden in der Reihenfolge ausgewertet, wie sie im Formeleditor gebaut werden, d.h. Teilformeln werden zuerst ausgewertet."}, true, 2, new String[] { "vp1p2", "-vp1p2", "#p3p1", ">p0#p3p1", "&-vp1p2>p0#p3p1" })
      },
      makeProblemsInterpretationOptional(),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_models", new String[]{"sem_propositional_interpretation_complex"}, "Modelle", toArray(translations.getJSONArray("sem_models"))),
        new ProblemModelRandom("", new String[]{"sem_models"}, true)
      },
      {
      },
      {
        new ProblemInfo("sem_truth_table", new String[] { "sem_propositional_interpretation_complex" },
                        "Tabellen", toArray(translations.getJSONArray("sem_truth_table"))),
        new ProblemTruthTable("sem_truth_table_neg", new String[] { "sem_truth_table" },
                              "$-$", new String[] {"Wahrheitswerttabelle für Negation"}, new Formula("-p0"), 0, ""),
        new ProblemTruthTable("sem_truth_table_and", new String[] { "sem_truth_table" },
                              "$&$", new String[] {"Wahrheitswerttabelle für Konjunktion"}, new Formula("&p0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_or", new String[] { "sem_truth_table" },
                              "$v$", new String[] {"Wahrheitswerttabelle für Disjunktion"}, new Formula("vp0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_cond", new String[] { "sem_truth_table" },
                              "$>$", new String[] {"Wahrheitswerttabelle für Implikation"}, new Formula(">p0p1"), 0, ""),
        new ProblemTruthTable("sem_truth_table_iff", new String[] { "sem_truth_table" },
                              "$#$", new String[] {"Wahrheitswerttabelle für Bikonditional"}, new Formula("#p0p1"), 0, ""),
      },
      makeProblemsTruthTableSemanticsOptional(),
      {
        new ProblemTruthTable("sem_truth_table_complex2", new String[] { "sem_truth_table_neg", "sem_truth_table_and", "sem_truth_table_or", "sem_truth_table_cond", "sem_truth_table_iff" },
                              "(1)", toArray(translations.getJSONArray("sem_truth_table_complex2")), new Formula("&-p0p1"), 2, ""),
        new ProblemTruthTable("sem_truth_table_complex3", new String[] { "sem_truth_table_complex2" },
                              "(2)", toArray(translations.getJSONArray("sem_truth_table_complex3")), new Formula("&p0>p0p1"), 3, ""),
        new ProblemTruthTable("sem_truth_table_complex4", new String[] { "sem_truth_table_complex3" },
                              "(3)", toArray(translations.getJSONArray("sem_truth_table_complex4")), new Formula("&p0>p1--p0"), 4, ""),
        new ProblemTruthTable("sem_truth_table_complex5", new String[] { "sem_truth_table_complex4" },
                              "(4)", toArray(translations.getJSONArray("sem_truth_table_complex5")), new Formula("&->p0p1vp1--p0"), 5, ""),
        new ProblemTruthTable("sem_truth_table_complex6", new String[] { "sem_truth_table_complex5" },
                              "(5)", toArray(translations.getJSONArray("sem_truth_table_complex6")), new Formula("&&p0p1p2"), 6, ""),
        new ProblemTruthTable("sem_truth_table_complex", new String[] { "sem_truth_table_complex6" },
                              "(6)", toArray(translations.getJSONArray("sem_truth_table_complex")), new Formula("&-vp1p0>p0#p2p1"), 6, ""),
        new ProblemTruthTableRandom(),
        new ProblemTruthTableSelect(),
      },
    };
  }

  /**
   * Rows of the predicate semantics planet. Its interpretation problems use the structure made by
   * randomInterpretation(6, 8, 12).
   */
  public Problem[][] makeProblemsSemanticsLPred() {
    return new Problem[][]{
      makeProblemsTranslation(false),
      {
      },
      new Problem[]{
        new ProblemInfo("sem_predicate_interpretation", new String[] { "lang_predicate_syntax", "sem_propositional_interpretation" },
                        "Interpretation", toArray(translations.getJSONArray("sem_predicate_interpretation"))),
        new ProblemInterpretation("sem_predicate_interpretation_identity", new String[] { "sem_predicate_interpretation" },
                                  "$=$", new String[] {"Interpretation der Identität"}, false, 0, new String[] { "=a0a1", "=a1a2", "=a2a3", "=a3a4", "=a0a0" }),
        new ProblemInterpretation("sem_predicate_interpretation_preciate", new String[] { "sem_predicate_interpretation" },
                                  "$B0b0$", new String[] {"Interpretation von Prädikaten"}, false, 0, new String[] { "P0a1", "P1a0", "P2a0", "P0a3", "P2a4", "P1a2" }),
        new ProblemInterpretation("sem_predicate_interpretation_relation", new String[] { "sem_predicate_interpretation" },
                                  "$C0b0b1$", new String[] {"Interpretation von Relationen"}, false, 0, new String[] { "R0a1a0", "R1a0a2", "R2a0a0", "R0a0a1", "R2a4a2", "R1a2a3" }),
        new ProblemInterpretation("sem_predicate_interpretation_forall", new String[] { "sem_predicate_interpretation" },
                                  "$A$", new String[] {"Interpretation des Allquantors"}, false, 0, new String[] { "Ax0P0x0", "Ax1P0x1", "Ax0P1x0", "Ax0P2x0", "Ax0Ax1R0x0x1" }),
        new ProblemInterpretation("sem_predicate_interpretation_exists", new String[] { "sem_predicate_interpretation" },
                                  "$E$", new String[] {"Interpretation des Existenzquantors"}, false, 0, new String[] { "Ex0P0x0", "Ex1P0x1", "Ex0P1x0", "Ex0P2x0" }),
        new ProblemInterpretationRandom("", new String[] { "sem_predicate_interpretation" }, false)
      },
    };
  }

  // inside-out shuffle of 0..n-1
  public int[] randomPermutation(int n) {
    int[] p = new int[n];
    for (int i = 0; i != n; i++) {
      // Places i at a random position j <= i and moves the previous occupant to position i. For n
      // = 3 with j = 0 then 1, the result is [1, 2, 0].
      int j = PApplet.parseInt(random(i + 1));
      p[i] = p[j];
      p[j] = i;
    }
    return p;
  }

  /**
   * Tracks which tasks of a set are solved. set() records a verdict and enters checking mode, and
   * next() leaves it and moves to the next unsolved task, wrapping around. Solving the last open
   * task marks the problem id solved, unless the id is empty.
   */
  class Progress {
    String id;
    boolean[] done;
    int cur;
    boolean checking;
    Progress(String id, int n) {
      this.id = id;
      done = new boolean[n];
      for (int i = 0; i != n; i++)
        done[i] = false;
      cur = 0;
    }
    public int numCorrect() {
      int n = 0;
      for (boolean b: done)
        if (b) n++;
      return n;
    }
    /**
     * A task answered right earlier but wrong now is set back to unsolved.
     */
    public void set(boolean correct) {
      done[cur] = correct;
      if (!correct)
        soundFail.play();
      else if (numCorrect() == done.length) {
        soundWin.play();
        if (!id.equals(""))
          config.setSolved(id);
      } else
        soundAchieve.play();
      checking = true;
    }
    /**
     * With done = [T, F, T] and cur = 0 this moves to 1. When nothing else is open it comes back
     * to cur.
     */
    public void next() {
      int i = cur;
      do {
        i = (i + 1) % done.length;
      } while (i != cur && done[i]);
      cur = i;
      checking = false;
    }
  }
  /**
   * One question with its right and wrong answers; MultipleChoice shows them as buttons.
   */
  static class MultipleChoiceTest {
    String question;
    String[] correct;
    String[] incorrect;

    MultipleChoiceTest(String question, String[] correct, String[] incorrect) {
      this.question = question;
      this.correct = correct;
      this.incorrect = incorrect;
    }

    /**
     * An answer is right when its label equals one of the correct strings.
     */
    public boolean okay(String x) {
      for (int i=0; i!=correct.length; i++) {
        if (x.equals(correct[i])) return true;
      }
      return false;
    }
  }

  /**
   * Buttons 0 and 1 are Menu and Next, and the answers follow from index 2. setCur rebuilds the
   * answers for each question in random vertical order.
   */
  class MultipleChoice extends State {
    State old;
    MultipleChoiceTest[] tests;
    Progress p;
    Button doneButton = new Button("Menü", 27.5f, 0, 4.5f, 2), nextButton =
      new Button("Weiter", 27.5f, 2.5f, 4.5f, 2);
    /**
     * True when any question has more than one correct answer. Clicks then toggle answers instead
     * of selecting one.
     */
    boolean multiple = false;

    MultipleChoice(State old, String id, MultipleChoiceTest[] tests) {
      this.old = old;
      this.tests = tests;
      p = new Progress(id, tests.length);
      for (MultipleChoiceTest t : tests) multiple |= t.correct.length>1;
      buttons.add(doneButton);
      buttons.add(nextButton);
      setCur(0);
    }

    /**
     * Removes the previous answers, keeping the two fixed buttons.
     */
    public void setCur(int cur) {
      while (buttons.size()>2) buttons.remove(buttons.size()-1);
      String[] options = new String[tests[cur].correct.length+tests[cur].incorrect.length];
      for (int i=0; i!=tests[cur].correct.length; i++) options[i] = tests[cur].correct[i];
      for (int i=0; i!=tests[cur].incorrect.length; i++)
        options[tests[cur].correct.length+i] = tests[cur].incorrect[i];
      // The local p is a permutation and shadows the Progress field. Answer i goes to slot p[i] at
      // y = 15 - 2.5 p[i], with slot 0 at the bottom.
      int[] p = randomPermutation(options.length);
      for (int i=0; i!=options.length; i++)
        buttons.add(new Button(options[i], 0, 15-2.5f*p[i], 27, 2));
    }

    public void paint() {
      fill(LTGRAY);
      rect(0, 0, 27, 0.5f);
      fill(BLUE);
      rect(0, 0, 27.0f*p.numCorrect()/p.done.length, 0.5f);
      fill(BLACK);
      textFont(nFont);
      textAlign(LEFT);
      textWriter(tests[p.cur].question, 27, 1);
      // After checking, each answer shows a check mark when its marked state matched its
      // correctness, and a ballot mark otherwise.
      if (p.checking)
        for (int i=2; i!=buttons.size(); i++)
          myText(str(buttons.get(i).mark==tests[p.cur].okay(buttons.get(i).label)?markCheck:markBallot),
            buttons.get(i).x+buttons.get(i).w+0.5f, buttons.get(i).y+0.5f);
      textAlign(CENTER);
      if (multiple) myText("(mehrere Antworten können richtig sein)", 13.5f, 4);
      super.paint();
    }

    public State click(float x, float y) {
      Button b = find(x, y);
      if (b==doneButton) return old;
      else if (b==nextButton&&!p.checking) {
        boolean correct = true;
        // The question counts as right only when each answer is marked exactly when it is correct.
        for (int i=2; i!=buttons.size(); i++) {
          correct&=buttons.get(i).mark==tests[p.cur].okay(buttons.get(i).label);
        }
        p.set(correct);
      } else if (b==nextButton&&p.checking) {
        // Next after checking moves on, or leaves when all questions are solved.
        p.next();
        if (p.done[p.cur]) return old;
        setCur(p.cur);
      } else if (b!=null&&!p.checking) {
        // Single-answer questions keep one mark at a time.
        if (!multiple) {
          for (int i=2; i!=buttons.size(); i++) buttons.get(i).mark = false;
          b.mark = true;
        } else {
          b.mark = !b.mark;
        }
      }
      redraw();
      return this;
    }
  }

  /**
   * Copies into a fresh, growable list.
   */
  public static List<String> toList(String[] a) {
    List<String> l = new ArrayList<String>();
    for (String s : a) l.add(s);
    return l;
  }

  /**
   * Inverse of toList.
   */
  public static String[] toArray(List<String> l) {
    String[] a = new String[l.size()];
    int n = 0;
    for (String s : l) a[n++] = s;
    return a;
  }

  /**
   * Each maybe entry joins its list with probability one half. Confusers are then added as wrong
   * answers until there are at least five options, skipping any that are correct, maybe-correct or
   * already wrong. The confuser list has to hold enough eligible entries to reach five.
   */
  public MultipleChoiceTest makeTest(String question, String[] correct,
    String[] maybeCorrect, String[] incorrect, String[] maybeIncorrect, List<String> confusers) {
    List<String> nc = toList(correct), ni = toList(incorrect);
    for (String s : maybeCorrect) if (random(2)<1) nc.add(s);
    for (String s : maybeIncorrect) if (random(2)<1) ni.add(s);
    // Picks a confuser at random on each pass; a repeated pick is simply skipped.
    while (nc.size()+ni.size()<5) {
      String pick = confusers.get(parseInt(random(confusers.size())));
      boolean found = false;
      for (String s : correct) found |= s.equals(pick);
      for (String s : maybeCorrect) found |= s.equals(pick);
      for (String s : ni) found |= s.equals(pick);
      if (!found) ni.add(pick);
    }
    return new MultipleChoiceTest(question, toArray(nc), toArray(ni));
  }

  /**
   * Builds a quiz on the signs of the formal languages: for letters, connectives, quantifiers and
   * brackets, the player names which kind of sign it is, or answers 'kein Zeichen' for a sign that
   * is not part of the language.
   */
  class ProblemLanguageMarks extends Problem {
    boolean propositional;

    ProblemLanguageMarks(String id, String[] depends, String label,
      boolean propositional, String[] infos) {
      super(id, depends, label, infos);
      this.propositional = propositional;
    }

    public List<String[]> listLetters(Operator op, String type) {
      List<String[]> r = new ArrayList<String[]>();
      for (int i=0; i!=numMarks(op); i++) r.add(new String[]{formatMark(op, i), type});
      return r;
    }

    /**
     * The extra answer 'logisches Zeichen' is offered half the time: as a further right answer for
     * logical signs and as a wrong one otherwise.
     */
    public MultipleChoiceTest makeAugmentedTest(String question, boolean logical,
      String[] correct, String[] incorrect, List<String> confusers) {
      List<String> nc = new ArrayList<String>(), ni = new ArrayList<String>();
      (logical?nc:ni).add("logisches Zeichen");
      return makeTest(question, correct, toArray(nc), incorrect, toArray(ni), confusers);
    }

    /**
     * Collects the questions for the chosen language, then shuffles them.
     */
    public State run(State old) {
      List<String[]> lsigns = new ArrayList<String[]>();
      lsigns.add(new String[]{formatMark(opNOT, 0), "Negationszeichen"});
      lsigns.add(new String[]{formatMark(opAND, 0), "Konjunktionszeichen"});
      lsigns.add(new String[]{formatMark(opOR, 0), "Disjunktionszeichen"});
      lsigns.add(new String[]{formatMark(opIFTHEN, 0), "Implikationszeichen"});
      lsigns.add(new String[]{formatMark(opIFF, 0), "Bikonditionalzeichen"});
      List<String[]> qsigns = new ArrayList<String[]>();
      qsigns.add(new String[]{formatMark(opFORALL, 0), "Allquantor"});
      qsigns.add(new String[]{formatMark(opEXISTS, 0), "Existenzquantor"});
      qsigns.add(new String[]{formatMark(opIdentity, 0), "Identitätszeichen"});
      // Wrong-answer pool: fixed invented category names plus the names of all real sign kinds.
      List<String> confusers = new ArrayList<String>();
      for (String s : new String[]{"Satzzeichen", "Satzbuchstabe", "Hilfszeichen",
        "Individuenkonstante", "Individuenvariable", "Relation", "kein Zeichen",
        "Triadisches Zeichen", "Happelsche Funktion", "Tautologiezeichen",
        "Kontradiktionszeichen", "Widderzeichen", "Kontraktionszeichen"}) confusers.add(s);
      for (String[] s : lsigns) confusers.add(s[1]);
      for (String[] s : qsigns) confusers.add(s[1]);
      String conf = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+*/%$§;,?<>";
      List<String> confusingSigns = new ArrayList<String>();
      // Collects the candidate characters that are not the mark of any letter-like operator.
      for (int i=0; i!=conf.length(); i++) {
        Operator[] ops = new Operator[]{opSentence, opIndConst, opIndVar, opPredicate, opRelation};
        boolean found = false;
        for (Operator op : ops) for (int j=0; j!=numMarks(op); j++)
          found |= formatMark(op, j).equals(""+conf.charAt(i));
        if (!found) confusingSigns.add(""+conf.charAt(i));
      }
      List<MultipleChoiceTest> t = new ArrayList<MultipleChoiceTest>();
      // Propositional quiz: up to two sentence letters, the five connectives, one bracket, and one
      // sign of each predicate-only kind, which is no sign of this language.
      if (propositional) {
        int[] p = randomPermutation(numMarks(opSentence));
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+
            formatMark(opSentence, p[k])+"' innerhalb der Sprache \u2112\u1d00\u029f?", false,
            new String[]{"Satzbuchstabe"}, new String[]{}, confusers));
        for (String[] s : lsigns)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+s[0]+
            "' innerhalb der Sprache \u2112\u1d00\u029f?", true, new String[]{s[1]}, new String[]{}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+
          (random(2)<1?"(":")")+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          false, new String[]{"Hilfszeichen"}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opIndConst,
          parseInt(random(numMarks(opIndConst))))+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opIndVar,
          parseInt(random(numMarks(opIndVar))))+"' innerhalb der Sprache \u2112\u1d00\u029f?",
          new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opPredicate, parseInt(random(numMarks(opPredicate))))+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opRelation, parseInt(random(numMarks(opRelation))))+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
        t.add(makeTest("Was ist das Zeichen '"+qsigns.get(parseInt(random(qsigns.size())))[0]+
          "' innerhalb der Sprache \u2112\u1d00\u029f?", new String[]{"kein Zeichen"}, new String[]{},
          new String[]{}, new String[]{}, confusers));
      } else { // predicate
        // Predicate quiz: a sentence letter (no sign here, though 'Satzbuchstabe' may count),
        // constants, a variable, a predicate and a relation with their look-alikes as wrong
        // answers, two connectives and the three predicate signs.
        t.add(makeTest("Was ist das Zeichen '"+formatMark(opSentence,
          parseInt(random(numMarks(opSentence))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?",
          new String[]{"kein Zeichen"}, new String[]{}, new String[]{"Satzbuchstabe"},
          new String[]{}, confusers));
        int[] p = randomPermutation(numMarks(opIndConst));
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opIndConst, p[k])+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
            new String[]{"Individuenkonstante"}, new String[]{"Individuenvariable"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opIndVar,
          parseInt(random(numMarks(opIndVar))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Individuenvariable"}, new String[]{"Individuenkonstante"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opPredicate,
          parseInt(random(numMarks(opPredicate))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Prädikat"}, new String[]{"Relation"}, confusers));
        t.add(makeAugmentedTest("Was ist das Zeichen '"+formatMark(opRelation,
          parseInt(random(numMarks(opRelation))))+"' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", false,
          new String[]{"Relation"}, new String[]{"Prädikat"}, confusers));
        p = randomPermutation(lsigns.size());
        for (int k=0; k!=min(2, p.length); k++)
          t.add(makeTest("Was ist das Zeichen '"+lsigns.get(p[k])[0]+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", new String[]{lsigns.get(p[k])[1]},
            new String[]{}, new String[]{}, new String[]{}, confusers));
        for (String[] s : qsigns)
          t.add(makeAugmentedTest("Was ist das Zeichen '"+s[0]+
            "' innerhalb der Sprache \u2112\u1d18\u029f\u2081?", true, new String[]{s[1]}, new String[]{}, confusers));
      }
      // Shuffles the question order.
      int[] p = randomPermutation(t.size());
      MultipleChoiceTest[] tests = new MultipleChoiceTest[t.size()];
      for (int k=0; k!=t.size(); k++) tests[k] = t.get(p[k]);
      return new MultipleChoice(old, id, tests);
    }
  }

  /**
   * Multiple choice over well-formed formulas: each question mixes five options, some ill-formed
   * strings from problems_wff.json and the rest random well-formed formulas.
   */
  class ProblemWFF extends Problem {
    boolean propositional;

    ProblemWFF(String id, String[] depends, String label,
      String[] infos, boolean propositional) {
      super(id, depends, label, infos);
      this.propositional = propositional;
    }

    /**
     * The ill-formed strings are taken from the end of a random permutation until the list is used
     * up, which also sets the number of questions.
     */
    public State run(State old) {
      JSONObject o = loadJSONObject("problems_wff.json");
      JSONArray incorrect = o.getJSONArray(propositional?"propositional":"predicate");
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      int[] p = randomPermutation(incorrect.size());
      RandomFormula r = new RandomFormula(5, propositional, false);
      for (int n=p.length; n>0; ) {
        // Between 1 and 3 ill-formed options per question, fewer when the list runs short.
        int wrongCount = min(n, parseInt(1+random(1.5f)+random(1.5f)));
        String[] cor = new String[5-wrongCount], inc = new String[wrongCount];
        // The well-formed options have 0 to 2 operators and are deduplicated by their printed
        // form.
        for (int m=0; m<5-wrongCount; ) {
          String s = formatFormula(r.generate(parseInt(random(1.5f)+random(1.5f))),
            true);
          boolean found = false;
          for (int j=0; j!=m; j++) found |= cor[j].equals(s);
          if (!found) cor[m++] = s;
        }
        // Ill-formed strings use the prefix symbols and are printed with the same marks as the
        // correct ones.
        for (int j=0; j!=wrongCount; j++)
          inc[j] = filterFormula("$"+incorrect.getString(p[--n])+"$");
        tests.add(new MultipleChoiceTest("Welche Formeln sind wohlgeformt?", cor, inc));
      }
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for (int i=0; i!=t.length; i++) t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }
  
  // Button for formulas
  
  class FormulaBox extends Button {
  
    Formula f;
    boolean deletable;
  
    /**
     * The label is the formula in full brackets or in the reduced style. y_ is a row number
     * counted from the bottom and becomes screen y 15 - 2.5 y_.
     */
    FormulaBox(Formula f_, boolean brackets, boolean deletable_, float x_, int y_) {
      super(brackets ? formatFormula(f_, true) : formatFormula(f_), x_, 15 - 2.5f * y_, 1, 2);
      f = f_;
      deletable = deletable_;
      // The width is the label width plus 0.5, rounded up, at least 2.
      w = max(2, ceil(myTextWidth(label) + 0.5f));
    }
    
    /**
     * Moves the box to a new flow position, keeping its width.
     */
    public void reset(float x_, int y_) {
      x = x_;
      y = 15 - 2.5f * y_;
    }
  
  }
  
  
  // testing formula type
  
  class ProblemFormulaType extends Problem {
    /**
     * Quiz on the type of a formula, judged by the formula's root and, for negations, by its
     * child.
     */
    boolean propositional, brackets;
    ProblemFormulaType(String id_, String[] depends, String label_, String[] infos_, boolean propositional_, boolean brackets_) { super(id_, depends, label_, infos_); propositional = propositional_; brackets = brackets_; }
    /**
     * Weights are reset so that negated types come up often; both sets add up to 100.
     */
    public State run(State old) {
      RandomFormula r = new RandomFormula(5, propositional, false);
      if(propositional) {
        r.probNOT = 40;
        r.probAND = 15; r.probOR = 15; r.probIFTHEN = 15; r.probIFF = 15;
      } else {
        r.probNOT = 40;
        r.probAND = 10; r.probOR = 10; r.probIFTHEN = 10; r.probIFF = 10;
        r.probFORALL = 10; r.probEXISTS = 10;
      }
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      // With brackets, the operator counts come from a permutation of 0..19: (p + 2) / 4 gives 0
      // to 5 in random order.
      int[] p = randomPermutation(20);
      String[] confusers = propositional ? (
        new String[] { "einfache Formel", "komplexe Formel", "Literal", "Negation", "negierte Negation", "Konjunktion", "negierte Konjunktion", "Disjunktion", "negierte Disjunktion", "Implikation", "negierte Implikation", "Bikonditional", "negiertes Bikonditional" }
      ) : (
        new String[] { "atomare Formel", "molekulare Formel", "Literal", "Negation", "negierte Negation", "Konjunktion", "negierte Konjunktion", "Disjunktion", "negierte Disjunktion", "Implikation", "negierte Implikation", "Bikonditional", "negiertes Bikonditional", "Allquantifikation", "Existenzquantifikation", "negierte Allquantifikation", "negierte Existenzquantifikation" }
      );
      for(int i = 0; i != 20; i++) {
        Formula f;
        do {
          // Without brackets the operator count grows with i from 2 to 6, and formulas whose root
          // has a child that precedence would leave unbracketed are drawn again.
          f = r.generate(brackets ? ((p[i] + 2) / 4) : (2 + i / 4));
        } while(!brackets && bracketPrecedence(f));
        String question = "Was ist der Typ der Formel '" + formatFormula(f, brackets) + "'?";
        // The right answer is the root's type. A near miss such as the other connective is listed
        // as wrong, and the general label (complex or molecular) is a maybe-correct extra.
        if(f.isAtomic())
          tests.add(makeTest(question, new String[] { confusers[0] }, new String[] { "Literal" }, new String[] { confusers[1] }, new String[] {}, toList(confusers)));
        else if(f.op == opAND)
          tests.add(makeTest(question, new String[] { "Konjunktion" }, new String[] { confusers[1] }, new String[] { "Disjunktion" }, new String[] {}, toList(confusers)));
        else if(f.op == opOR)
          tests.add(makeTest(question, new String[] { "Disjunktion" }, new String[] { confusers[1] }, new String[] { "Konjunktion" }, new String[] {}, toList(confusers)));
        else if(f.op == opIFTHEN)
          tests.add(makeTest(question, new String[] { "Implikation" }, new String[] { confusers[1] }, new String[] { "Bikonditional" }, new String[] {}, toList(confusers)));
        else if(f.op == opIFF)
          tests.add(makeTest(question, new String[] { "Bikonditional" }, new String[] { confusers[1] }, new String[] { "Implikation" }, new String[] {}, toList(confusers)));
        else if(f.op == opFORALL)
          tests.add(makeTest(question, new String[] { "Allquantifikation" }, new String[] { confusers[1] }, new String[] { "Existenzquantifikation" }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opEXISTS)
          tests.add(makeTest(question, new String[] { "Existenzquantifikation" }, new String[] { confusers[1] }, new String[] { "Allquantifikation" }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).isAtomic())
          tests.add(makeTest(question, new String[] { "Negation" }, new String[] { "Literal", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opNOT)
          tests.add(makeTest(question, new String[] { "negierte Negation" }, new String[] { "Negation", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opAND)
          tests.add(makeTest(question, new String[] { "negierte Konjunktion" }, new String[] { "Negation", confusers[1] }, new String[] { "negierte Disjunktion" }, new String[] { }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opOR)
          tests.add(makeTest(question, new String[] { "negierte Disjunktion" }, new String[] { "Negation", confusers[1] }, new String[] { "negierte Konjunktion" }, new String[] { }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opIFTHEN)
          tests.add(makeTest(question, new String[] { "negierte Implikation" }, new String[] { "Negation", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opIFF)
          tests.add(makeTest(question, new String[] { "negiertes Bikonditional" }, new String[] { "Negation", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opFORALL)
          tests.add(makeTest(question, new String[] { "negierte Allquantifikation" }, new String[] { "Negation", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
        else if(f.op == opNOT && f.get(0).op == opEXISTS)
          tests.add(makeTest(question, new String[] { "negierte Existenzquantifikation" }, new String[] { "Negation", confusers[1] }, new String[] { }, new String[] { confusers[0] }, toList(confusers)));
      }
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for(int i = 0; i != t.length; i++)
        t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }
  
  // testing positions of operators
  
  class ProblemFormulaOperators extends Problem {
    boolean propositional, brackets;
    /**
     * Quiz on the main operator of a random formula.
     */
    ProblemFormulaOperators(String id_, String[] depends, String label_, String[] infos_, boolean propositional_, boolean brackets_) { super(id_, depends, label_, infos_); propositional = propositional_; brackets = brackets_; }
    /**
     * Weights are reset so that the connectives are equally likely; both sets add up to 100.
     */
    public State run(State old) {
      RandomFormula r = new RandomFormula(5, propositional, false);
      if(propositional) {
        r.probNOT = 20;
        r.probAND = 20; r.probOR = 20; r.probIFTHEN = 20; r.probIFF = 20;
      } else {
        r.probNOT = 15;
        r.probAND = 15; r.probOR = 15; r.probIFTHEN = 15; r.probIFF = 15;
        r.probFORALL = 15; r.probEXISTS = 10;
      }
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      // The wrong options are the marks of the other main operators.
      Operator[] confuserOps = propositional ? (
        new Operator[] { opNOT, opAND, opOR, opIFTHEN, opIFF }
      ) : (
        new Operator[] { opNOT, opAND, opOR, opIFTHEN, opIFF, opFORALL, opEXISTS }
      );
      String[] confusers = new String[confuserOps.length];
      for(int i = 0; i != confusers.length; i++)
        confusers[i] = formatMark(confuserOps[i], 0);
      for(int i = 0; i != 15; i++) {
        Formula f;
        // Without brackets a formula is kept only when its root has a child whose brackets
        // precedence drops, so the main operator is not obvious from brackets.
        do {
          f = r.generate(2 + i / 3);
        } while(!brackets && !bracketPrecedence(f));
        // An index of -1 still yields the single-character mark, since -1 / 1 is -1, which adds no
        // subscript, and -1 % 1 is 0 in Java.
        tests.add(makeTest("Welches Zeichen markiert den Hauptoperator der Formel '" + formatFormula(f, brackets) + "'?", new String[] { formatMark(f.op, -1) }, new String[] {}, new String[] {}, new String[] {}, toList(confusers)));
      }
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for(int i = 0; i != t.length; i++)
        t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }

  /**
   * Natural deduction. Each Line records a formula, the rule label shown, and deps, the indices of
   * the assumption lines it rests on. One-line rules act at once on the selected line curline or
   * open a dialog; two-line rules set curOperator and take the next clicked line as the second
   * premise. The task is solved when some line equals target and depends on premises only.
   */
  class Proof extends State {
    
    State old;
    
    String id;
    boolean propositional;
    Formula[] premises;
    Formula target;
    int steps;
    String hint;
    String lesson;
    
    // interface buttons
    Button buttonDone;
    Button buttonUndo;
    
    Button buttonHelp;
    Button buttonHint;
    
    Button buttonA;
    Button buttonANDI;
    Button buttonANDE;
    Button buttonIMPI;
    Button buttonIMPE;
    Button buttonORI;
    Button buttonORE;
    Button buttonNOTI;
    Button buttonNOTE;
    
    Button buttonFORALLI;
    Button buttonFORALLE;
    Button buttonEXISTSI;
    Button buttonEXISTSE;
    
    Button buttonIdentityI;
    Button buttonIdentityE;
    
    // lines
    
    class Line {
      /**
       * deps holds 0-based line indices.
       */
      List<Integer> deps;
      Formula f;
      String rule;
      Line(List<Integer> deps_, Formula f_, String rule_) { deps = deps_; f = f_; rule = rule_; }
      /**
       * Prints the dependencies 1-based, so deps [0, 2] reads '{1,3}'.
       */
      public String formatDeps() {
        String r = "{";
        if(!deps.isEmpty()) {
          r += deps.get(0) + 1;
          for(int i = 1; i != deps.size(); i++)
            r += "," + (deps.get(i) + 1);
        }
        return r + "}";
      }
    };
      
    /**
     * Lines are appended by addLine and removed from the end by undo.
     */
    List<Line> lines;
    
    MyFormulaEditor fe;
    
    /**
     * -1 when no line is selected.
     */
    int curline;
    Button curOperator;
    /**
     * offset is the first visible line, and 14 lines fit on screen.
     */
    int offset;
    /**
     * Whether unsaved steps exist; Done leaves without a check when it is false.
     */
    boolean changed;
    /**
     * Pointer position from mouseMoved, the reference point for drag scrolling.
     */
    float lastX, lastY;
    
    Proof(State old, String id, boolean propositional, Formula[] premises, Formula target, int steps, String hint, String lesson) {
      this.old = old;
      this.id = id;
      this.propositional = propositional;
      this.premises = premises;
      this.target = target;
      this.steps = steps;
      this.hint = hint;
      this.lesson = lesson;
      
      lines = new ArrayList<Line>();
      fe = new MyFormulaEditor(this);
      curline = -1;
      curOperator = null;
      offset = 0;
      
      // The rules stand right of the lines, introduction (E) left and elimination (B) right.
      // Every button is made, so that none of the fields compared in click() is null.
      buttonA = new Button("A", 25, 0, 3.25f, 1.25f);
      buttonANDI = new Button("$&$E", 25, 1.5f, 3.25f, 1.25f);
      buttonANDE = new Button("$&$B", 28.75f, 1.5f, 3.25f, 1.25f);
      buttonIMPI = new Button("$>$E", 25, 3, 3.25f, 1.25f);
      buttonIMPE = new Button("$>$B", 28.75f, 3, 3.25f, 1.25f);
      buttonORI = new Button("$v$E", 25, 4.5f, 3.25f, 1.25f);
      buttonORE = new Button("$v$B", 28.75f, 4.5f, 3.25f, 1.25f);
      buttonNOTI = new Button("$-$E", 25, 6, 3.25f, 1.25f);
      buttonNOTE = new Button("$-$B", 28.75f, 6, 3.25f, 1.25f);
      buttonFORALLI = new Button("$A$E", 25, 7.5f, 3.25f, 1.25f);
      buttonFORALLE = new Button("$A$B", 28.75f, 7.5f, 3.25f, 1.25f);
      buttonEXISTSI = new Button("$E$E", 25, 9, 3.25f, 1.25f);
      buttonEXISTSE = new Button("$E$B", 28.75f, 9, 3.25f, 1.25f);
      buttonIdentityI = new Button("$=$E", 25, 10.5f, 3.25f, 1.25f);
      buttonIdentityE = new Button("$=$B", 28.75f, 10.5f, 3.25f, 1.25f);
      buttonHelp = new Button("\u2139", 25, 12.5f, 2, 2);
      buttonHint = new Button("Tipp", 27.5f, 12.5f, 4.5f, 2);
      buttonUndo = new Button("\u232b", 25, 15, 2, 2);
      buttonDone = new Button(translations.getString("buttonDone"), 27.5f, 15, 4.5f, 2);
      
      // These buttons are shared by both logics.
      for(Button b: new Button[] { buttonA, buttonANDI, buttonANDE, buttonIMPI, buttonIMPE, buttonORI, buttonORE, buttonNOTI, buttonNOTE, buttonHelp, buttonHint, buttonUndo, buttonDone })
        buttons.add(b);
      // The quantifier and identity rules appear only in predicate proofs.
      if(!propositional)
        for(Button b: new Button[] { buttonFORALLI, buttonFORALLE, buttonEXISTSI, buttonEXISTSE, buttonIdentityI, buttonIdentityE })
          buttons.add(b);
      setCurline(-1);
    }
    
    /**
     * The new line depends on what the lines in inherit depend on, and on the lines in own, but not
     * on those in discharge.
     */
    public void addLine(int[] inherit, int[] own, int[] discharge, Formula f, String rule) {
      Set<Integer> deps = new TreeSet<Integer>();
      for(int i: inherit)
        deps.addAll(lines.get(i).deps);
      for(int i: own)
        deps.add(i);
      for(int i: discharge)
        deps.remove(i);
      lines.add(new Line(new ArrayList<Integer>(deps), f, rule));
      setChanged(true);
      offset = max(0, lines.size() - 14);
      setOperator(null);
      setCurline(-1);
    }
    
    // a premise becomes an assumption
    public void addAssertion(Formula f) {
      // own holds the new line's own index, so an assumption depends on itself.
      addLine(new int[] { }, new int[] { lines.size() }, new int[] { }, f, "A");
    }
    
    public void setChanged(boolean changed) {
      this.changed = changed;
    }
    
    /**
     * Whether b can act on the selected line l, which is null when none is selected. Buttons that
     * are no rule always apply, and so does every button while help is armed.
     */
    public boolean canApply(Button b, Line l) {
      // Armed help lets any button through, so the next click chooses a help topic.
      if(curOperator == buttonHelp)
        return true;
      Formula f = l == null ? null : l.f;
      if(b == buttonANDE)
        return f != null && f.op == opAND;
      if(b == buttonIMPE)
        return f != null && f.op == opIFTHEN;
      if(b == buttonORE)
        return f != null && f.op == opOR;
      if(b == buttonNOTE)
        return f != null && f.op == opNOT && f.get(0).op == opNOT;
      // an implication whose consequent is a contradiction psi & -psi
      if(b == buttonNOTI)
        return f != null && f.op == opIFTHEN && f.get(1).op == opAND && f.get(1).get(1).equals(f.get(1).get(0).negate());
      if(b == buttonFORALLE)
        return f != null && f.op == opFORALL;
      if(b == buttonEXISTSE)
        return f != null && f.op == opEXISTS;
      if(b == buttonIdentityE)
        return f != null && f.op == opIdentity;
      if(b == buttonANDI || b == buttonIMPI || b == buttonORI || b == buttonFORALLI || b == buttonEXISTSI)
        return f != null;
      return true;
    }
    
    // null when some line holds the target and depends on premises only, else what is missing
    public String checkProof() {
      // A line depends on premises only when each of its dependency lines holds a formula equal to
      // some premise. The comparison is by formula, so an assumption equal to a premise counts as
      // one.
      boolean found = false;
      for(Line l: lines)
        if(l.f.equals(target)) {
          found = true;
          boolean premisesOnly = true;
          // contains() compares structurally.
          for(int d: l.deps)
            premisesOnly &= contains(Arrays.asList(premises), lines.get(d).f);
          if(premisesOnly)
            return null;
        }
      if(found)
        return "Die Formel '" + formatFormula(target) + "' h\u00e4ngt noch von Annahmen ab, die keine Pr\u00e4missen sind.";
      return "Die Formel '" + formatFormula(target) + "' ist noch nicht abgeleitet.";
    }
    
    /**
     * The header shows the sequent, or 'Freier Beweis' for a proof without a target.
     */
    public void paint() {
      noStroke();
      fill(BLACK);
      textFont(nFont);
      textAlign(LEFT);
      myText(target != null ? "Zu zeigen: " + formatProof(premises, target) : "Freier Beweis", 0, 0);
      // at most 14 lines from offset on, one unit each from y = 2, as click() expects
      for(int i = offset; i != lines.size() && i != offset + 14; i++) {
        Line l = lines.get(i);
        // One unit per line from y = 2; the row layout has to match click()'s.
        float y = 2 + i - offset;
        if(i == curline) {
          fill(LTRED);
          myRect(0, y, 24.5f, 1);
          fill(BLACK);
        }
        textAlign(RIGHT);
        myText((i + 1) + ".", 1.5f, y);
        myText(filterFormula(l.rule), 24.25f, y);
        textAlign(LEFT);
        myText(l.formatDeps(), 2, y);
        myText(formatFormula(l.f), 6.5f, y);
      }
      super.paint();
    }
    
    // formula editor
    
    class MyFormulaEditor extends FormulaEditor {
      
      /**
       * Formula editor used for two rules. Plain, its Done adds the selected formula as an
       * assumption. In orMode, Done accepts only a disjunction that has orMode as one side and
       * adds it by OR introduction from curline.
       */
      Proof p;
      /**
       * The formula to extend by OR introduction, or null for a plain assumption.
       */
      Formula orMode;
  
      MyFormulaEditor(Proof p2) {
        super(p2, p2.propositional, false, false);
        orMode = null;
        p = p2;
      }
      
      public void paint() {
        super.paint();
        if(orMode != null) {
          fill(BLACK);
          textFont(nFont);
          textAlign(CENTER);
          myText("Erweitere die Formel '" + formatFormula(orMode) + "'", 16, 0);
        }
      }
      
      public void setOrMode(Formula f) {
        orMode = f;
        
        if(orMode == null)
          return;
        
        // select the box already showing this formula
        for(Button b: buttons)
          if(b instanceof FormulaBox) {
            FormulaBox fb = (FormulaBox)b;
            if(fb.f.equals(f)) {
              setFormula(fb);
              return;
            }
          }
        
        // not found? add it
        addFormula(f, true);
        
      }
  
      /**
       * Acts only when the editor returns to the proof, that is, on Done.
       */
      public State click(float x, float y) {
        State s = super.click(x, y);
        if(s == p) {
          if(curFormula == null)
            return s;
          // orMode set: the chosen formula must be a disjunction with orMode as its left or right
          // side.
          if(orMode != null) {
            // Compared by reference: choosing the very box that holds orMode adds nothing.
            if(curFormula.f == orMode) // add nothing
              return s;
            else if(curFormula.f.op == opOR && (curFormula.f.get(0).equals(orMode) || curFormula.f.get(1).equals(orMode)))
              p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, new Formula(curFormula.f), "$v$E");
            else {
              soundDing.play();
              return this;
            }
          } else
            p.addLine(new int[] {}, new int[] { p.lines.size() }, new int[] {}, curFormula.f, "A");
        }
        return s;
      }

    }
    
    /**
     * Two buttons show the conjuncts. Clicking one adds it with the dependencies of the
     * conjunction; clicking elsewhere returns without a line.
     */
    class AndElim extends State {
      
      Proof p;
  
      AndElim(Proof p2) {
        p = p2;
        buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(0)), 7.5f, 10, 17, 2));
        buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(1)), 7.5f, 12.5f, 17, 2));
      }
      
      public void paint() {
        p.paint();
        noStroke();
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
        rect(7, 9.5f, 18, 5.5f, 1);
        super.paint();
      }
      
      /**
       * Button 0 is the left conjunct and button 1 the right one.
       */
      public State click(float x, float y) {
        Button b = find(x, y);
        if(b == null)
          return p;
        p.addLine(new int[] { curline }, new int[] { }, new int[] {}, p.lines.get(p.curline).f.get(b == buttons.get(0) ? 0 : 1), "$&$B");
        return p;
      }
  
    }
    
    /**
     * One button per constant. The chosen index replaces the bound variable in the body, and the
     * rule label records the substitution as (constant/variable).
     */
    class ForallElim extends State {
  
      Proof p;
      int n;
      
      ForallElim(Proof p2) {
        n = numMarks(opIndConst);
        p = p2;
        for(int i = 0; i != n; i++)
          buttons.add(new Button(formatMark(opIndConst, i), 16 - 0.5f * (n * 2.5f - 0.5f) + i * 2.5f, 7.5f, 2, 2));
      }
      
      public void paint() {
        p.paint();
        noStroke();
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
        rect(16 - 0.5f * (n * 2.5f - 0.5f) - 0.5f, 7, n * 2.5f + 0.5f, 3, 1);
        super.paint();
      }
      
      /**
       * A miss rings and keeps the dialog open.
       */
      public State click(float x, float y) {
        Button b = find(x, y);
        int i;
        if(b == null) {
          soundDing.play();
          return this;
        }
        // A linear search for the button's index, which equals the constant index because the
        // buttons were added in order 0..n-1.
        for(i = 0; i < buttons.size(); i++) // find which button
          if(buttons.get(i) == b)
            break;
        Formula f = p.lines.get(p.curline).f;
        Formula o = f.get(0);
        Formula n = new Formula(opIndConst, i);
        // f.get(0) is the bound variable and f.get(1) the body in which it is replaced.
        p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, new Formula(f.get(1), o, n), "$A$B" + "(" + formatFormula(n) + "/" + formatFormula(o) + ")");
        return p;
      }
  
    }
    
    /**
     * Starts as a quantifier dialog over the current line. It also disables constants that occur
     * in any line the current line depends on, then redoes the preselection, since the base
     * constructor chose before those were disabled.
     */
    class ForallIntro extends SelectSentenceCore {
      
      Proof p;
  
      ForallIntro(Proof p_) {
        super(p_, p_.lines.get(p_.curline).f, opFORALL);
        p = p_;
        // Only the constant row (row 0) is restricted; row 1 keeps its variables.
        for(int l: Proof.this.lines.get(p.curline).deps) { // disable constants already occurring in the dependencies
          List<Integer> cl = p.lines.get(l).f.allTerminals(opIndConst);
          for(Button b: buttons.get(0))
            if(cl.contains(value.get(b)))
              b.enabled = false;
        }
        // When each constant is excluded, j reaches the row length and the mark assignment throws;
        // Proof.click catches that and rings.
        selected = new int[buttons.size()];
        for(int i = 0; i != selected.length; i++) {
          int j = 0;
          for(; j < buttons.get(i).length; j++)
            if(buttons.get(i)[j].enabled)
              break;
          selected[i] = j;
          buttons.get(i)[selected[i]].mark = true;
        }
        updateFormula();
      }
  
      public State click(float x, float y) {
        State r = super.click(x, y);
        if(r == p)
          p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, f, "$A$E" + "(" + formatMark(opIndVar, value.get(buttons.get(1)[selected[1]])) + "/" + formatMark(opIndConst, value.get(buttons.get(0)[selected[0]])) + ")");
        return r;
      }
  
    }
    
    /**
     * Reuses ForallElim's row of constant buttons.
     */
    class IdentityIntro extends ForallElim {
      
      IdentityIntro(Proof p2) {
        super(p2);
      }
      
      // the chosen constant a gives a=a, which depends on nothing
      public State click(float x, float y) {
        Button b = find(x, y);
        if(b == null) {
          soundDing.play();
          return this;
        }
        // indexOf gives the constant index, because the buttons were added in order.
        Formula a = new Formula(opIndConst, buttons.indexOf(b));
        p.addLine(new int[] { }, new int[] { }, new int[] { }, new Formula(opIdentity, -1, new Formula[] { a, new Formula(a) }), "$=$E");
        return p;
      }
  
    }
    
    /**
     * Shows f and lets the player choose which occurrences of fo, counted from the left, become fn.
     * The result is kept in f, and OK returns to the proof.
     */
    class ReplaceSome extends State {
      
      /**
       * original is the line's formula, fo what to replace, fn the replacement, and f the current
       * result.
       */
      Proof p;
      Formula original, fo, fn, f;
      boolean[] replace;
      Button buttonDone = new Button(translations.getString("buttonOK"), 12.5f, 12.5f, 7, 2);
      
      ReplaceSome(Proof p2, Formula f, Formula fo, Formula fn) {
        p = p2;
        original = f;
        this.fo = fo;
        this.fn = fn;
        // The constructor throws when fo does not occur, and the caller catches that to reject the
        // step.
        replace = new boolean[count(f)];
        if(replace.length == 0)
          throw new RuntimeException("'" + fo + "' does not occur in '" + f + "'");
        for(int i = 0; i != replace.length; i++) {
          replace[i] = true;
          buttons.add(new Button("" + (i + 1), 16 - 0.5f * (2.5f * replace.length - 0.5f) + 2.5f * i, 10, 2, 2));
          buttons.get(i).mark = true;
        }
        buttons.add(buttonDone);
        this.f = replaced(original, new int[] { 0 });
      }
      
      /**
       * Counts occurrences in the order replaced() visits them: depth first, left to right, not
       * inside an occurrence. Both therefore agree on the index k.
       */
      public int count(Formula g) {
        if(g.equals(fo))
          return 1;
        int n = 0;
        for(Formula sg: g.subformulas)
          n += count(sg);
        return n;
      }
      
      // a copy of g in which the chosen occurrences of fo are fn; k[0] counts the occurrences passed
      public Formula replaced(Formula g, int[] k) {
        // k is an array so that the counter is shared across the recursive calls.
        if(g.equals(fo))
          return new Formula(replace[k[0]++] ? fn : g);
        Formula[] sg = new Formula[g.subformulas.length];
        for(int i = 0; i != sg.length; i++)
          sg[i] = replaced(g.get(i), k);
        return new Formula(g.op, g.value, sg);
      }
      
      public void paint() {
        p.paint();
        noStroke();
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
        rect(4, 3.5f, 24, 11.5f, 1);
        fill(BLACK);
        textFont(nFont);
        textAlign(CENTER);
        myText(formatFormula(original), 16, 4);
        myText("Welche Vorkommen von '" + formatFormula(fo) + "' werden '" + formatFormula(fn) + "'?", 16, 5.5f);
        myText(formatFormula(f), 16, 7.5f);
        super.paint();
      }
      
      /**
       * Toggling a numbered button flips whether that occurrence is replaced, and the preview is
       * rebuilt.
       */
      public State click(float x, float y) {
        Button b = find(x, y);
        if(b == buttonDone)
          return p;
        if(b != null) {
          int i = buttons.indexOf(b);
          b.mark = replace[i] = !replace[i];
          f = replaced(original, new int[] { 0 });
        }
        redraw();
        return this;
      }
  
    }
    
    // the existential introduction: the chosen occurrences of the constant become the variable
    class ExistsIntroSubst extends ReplaceSome {
      
      /**
       * The constant is replaced by the variable in the current line's formula.
       */
      ExistsIntroSubst(Proof p2, Formula constant, Formula variable) {
        super(p2, p2.lines.get(p2.curline).f, constant, variable);
      }
      
      public State click(float x, float y) {
        State r = super.click(x, y);
        // On OK the chosen variable binds the substituted formula as an existential, depending on
        // what the current line depends on.
        if(r == p)
          p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, new Formula(opEXISTS, -1, new Formula[] { new Formula(fn), f }), "$E$E");
        return r;
      }
  
    }

        /**
         * Lets the player choose a constant of the line and a variable, then opens
         * ExistsIntroSubst so that they pick which occurrences become the variable.
         */
        class ExistsIntro extends SelectSentenceCore {
            Proof p;
            ExistsIntro (Proof p_) {
                super(p_, p_.lines.get(Proof.this.curline).f, opEXISTS);
                p = p_;
            }
            public State click (float x, float y) {
                // Building ExistsIntroSubst throws when the constant does not occur in the line.
                State r = super.click(x, y);
                if (r == p)
                    return new ExistsIntroSubst(p,
                                                new Formula(opIndConst, value.get(buttons.get(0)[selected[0]])),
                                                new Formula(opIndVar, value.get(buttons.get(1)[selected[1]])));
                else
                    return r;
            }

        }

        /**
         * From a = b on curline and a formula on the clicked line, replaces the chosen occurrences
         * of a by b. The new line inherits the dependencies of both lines.
         */
        class IdentityElim extends ReplaceSome {
           int[] lines;
             IdentityElim (Proof p_, Formula f, Formula fo, Formula fn, int[] lines_) {
                 super(p_, f, fo, fn);
                 lines = lines_;
             }
             public State click (float x, float y) {
                 State r = super.click(x, y);
                 // On OK the rewritten formula becomes a line.
                 if (r == p)
                     p.addLine(lines, new int[]{}, new int[]{}, f, "$=$B");
                 return r;
             }
        }

        /**
         * With help armed, the next button opens that rule's help pages instead of acting.
         * Otherwise buttons act or arm a two-line rule, and a click on the line area either
         * completes an armed rule with the clicked line or selects that line.
         */
        public State click (float x, float y) {
            Button b = find(x, y);
            // Any click disarms help; a button without help pages simply returns to the proof.
            if (curOperator == buttonHelp) {
                setOperator(null);
                setCurline(-1);
                Map<String,String[]> trans = getStrings("proof");
                if (b == buttonA)
                    return makeInfos(this, trans.get("assert"));
                else if (b == buttonIMPE)
                    return makeInfos(this, trans.get("cond_elim"));
                else if (b == buttonIMPI)
                    return makeInfos(this, trans.get("cond_intro"));
                else if (b == buttonNOTE)
                    return makeInfos(this, trans.get("neg_elim"));
                else if (b == buttonNOTI)
                    return makeInfos(this, trans.get("neg_intro"));
                else if (b == buttonANDE)
                    return makeInfos(this, trans.get("conj_elim"));
                else if (b == buttonANDI)
                    return makeInfos(this, trans.get("conj_intro"));
                else if (b == buttonORE)
                    return makeInfos(this, trans.get("adj_elim"));
                else if (b == buttonORI)
                    return makeInfos(this, trans.get("adj_intro"));
                else if (b == buttonFORALLE)
                    return makeInfos(this, trans.get("forall_elim"));
                else if (b == buttonFORALLI)
                    return makeInfos(this, trans.get("forall_intro"));
                else if (b == buttonEXISTSE)
                    return makeInfos(this, trans.get("exists_elim"));
                else if (b == buttonEXISTSI)
                    return makeInfos(this, trans.get("exists_intro"));
                else if (b == buttonIdentityE)
                    return makeInfos(this, trans.get("identity_elim"));
                else if (b == buttonIdentityI)
                    return makeInfos(this, trans.get("identity_intro"));
                else if (b == buttonHelp)
                    return makeInfos(this, trans.get("propositional_intro"));
            } else {
                // A first help click arms help and explains how to pick a topic.
                if (b == buttonHelp) {
                    setOperator(b);
                    setCurline(-1);
                    return new Message(this, "Hilfe",
                               "W\u00e4hle Hilfe nochmal um allgemeine Hilfe zum Kalk\u00fcl nat\u00fcrlichen Schlie\u00dfens zu erhalten. "+
                               "W\u00e4hle eine Schaltfl\u00e4che f\u00fcr Regeln um Hilfe zu dieser Regel zu erhalten.", new String[]
                               {"zur\u00fcck"});
                } else if (b == buttonDone) {
                    // Leaving with changes: a free proof asks first, and a task proof is checked
                    // and reported. With no lines or no changes, Done just returns.
                    if (!lines.isEmpty() && changed)
                        if (target == null)
                            return new Message(this, "Abbrechen?", "", new String[]{"zur Aufgabe", "zum Men\u00fc"});
                        else {
                            String error = checkProof();
                            if (error == null) {
                                if (id != null && !id.equals(""))
                                    config.setSolved(id);
                                setChanged(false);
                                soundWin.play();
                                return new Message(this, "Richtig", lesson, new String[]{"zur Aufgabe", "zum Men\u00fc"});
                            } else {
                                soundDing.play();
                                return new Message(this, "Nicht richtig", error, new String[]{"zur Aufgabe", "zum Men\u00fc"});
                           }
                        }
                    return old;
                } else if (b == buttonHint && hint != null && !hint.equals("")) {
                    return new Message(this, "Hinweis", hint, new String[]{"zur Aufgabe"});
                } else if (b == buttonUndo) {
                    // Undo removes the last line and rings when there is none.
                    if (lines.isEmpty()) {
                        soundDing.play();
                        return this;
                    } else {
                        setChanged(true);
                        lines.remove(lines.size() - 1);
                        offset = max(0, lines.size() - 14);
                        setOperator(null);
                        setCurline(-1);
                    }
                } else if (b == buttonA) {
                    // A plain assumption, with orMode cleared.
                    fe.setOrMode(null);
                    return fe;
                } else if (b == buttonIMPE || b == buttonIMPI || b == buttonNOTE || b == buttonNOTI || b == buttonANDE || b == buttonANDI || b == buttonORE || b == buttonORI || b == buttonFORALLE || b == buttonFORALLI || b == buttonEXISTSE || b == buttonEXISTSI || b == buttonIdentityE) {
                    // Repeats the canApply test here, since it also depends on which line is
                    // selected.
                    if (curline == -1 || !canApply(b, lines.get(curline))) {
                        soundDing.play();
                        return this;
                    } else if (b == buttonNOTE) {
                        // From a double negation, keeps the inner formula.
                        addLine(new int[]{curline}, new int[]{}, new int[]{},
                                lines.get(curline).f.get(0).get(0), b.label);
                    } else if (b == buttonNOTI) {
                        // From φ → (ψ ∧ ¬ψ) derives ¬φ.
                        addLine(new int[]{curline}, new int[]{}, new int[]{},
                                lines.get(curline).f.get(0).negate(), b.label);
                    } else if (b == buttonANDE) {
                        return new AndElim(this);
                    } else if (b == buttonORI) {
                        // OR introduction opens the editor so the player builds the wider
                        // disjunction.
                        fe.setOrMode(lines.get(curline).f);
                        return fe;
                    } else if (b == buttonFORALLE) {
                        return new ForallElim(this);
                    } else if (b == buttonFORALLI) {
                        // The dialog throws when the line has no constant that the dependencies
                        // leave free.
                        try {
                            return new ForallIntro(this);
                        } catch (Exception e) {
                            soundDing.play();
                            return this;
                        }
                    } else if (b == buttonEXISTSI) {
                        try {
                            return new ExistsIntro(this);
                        } catch (Exception e) {
                            soundDing.play();
                            return this;
                        }
                    } else {
                        // The remaining rules wait for a second line: IMPE, IMPI, ANDI, ORE,
                        // EXISTSE and IdentityE.
                        setOperator(b);
                    }
                } else if (b == buttonIdentityI) {
                    // Identity introduction needs no selected line.
                    return new IdentityIntro(this);
                } else if (0.0f <= x && x < 24.5f &&
                           2.0f <= y && y < min(2 - offset + lines.size(), 16)) {
                    int line = parseInt(y) - 2 + offset;
                    // Modus ponens: the clicked line must equal the antecedent of the selected
                    // implication.
                    if (curOperator == buttonIMPE) {
                        Formula f = lines.get(curline).f;
                        Formula f0 = f.get(0);
                        Formula f1 = f.get(1);
                        if (!f0.equals(lines.get(line).f)) {
                            soundDing.play();
                            return this;
                        } else
                            addLine(new int[]{curline, line},
                                    new int[]{},
                                    new int[]{},
                                    f1, curOperator.label);
                    } else if (curOperator == buttonIMPI) {
                        // The selected line is the assumption φ and the clicked line ψ. φ → ψ is
                        // added, and φ's line is discharged from the dependencies.
                        addLine(new int[]{line},
                                new int[]{},
                                new int[]{curline},
                                new Formula(opIFTHEN, -1,
                                            new Formula[]{lines.get(curline).f,
                                                          lines.get(line).f}),
                                            curOperator.label);
                    } else if (curOperator == buttonANDI) {
                        addLine(new int[]{curline, line},
                                new int[]{},
                                new int[]{},
                                new Formula(opAND, -1,
                                            new Formula[]{lines.get(curline).f,
                                                          lines.get(line).f}),
                                            curOperator.label);
                    } else if (curOperator == buttonORE) {
                        // Disjunctive syllogism: from φ ∨ ψ and ¬φ infer ψ, or from ¬ψ infer φ.
                        Formula f = lines.get(curline).f;
                        Formula sf0 = f.get(0);
                        Formula sf1 = f.get(1);
                        Formula lf = lines.get(line).f;
                        if (lf.equals(sf0.negate())) {
                            addLine(new int[]{curline, line},
                                    new int[]{},
                                    new int[]{},
                                    sf1, curOperator.label);
                        } else if (lf.equals(sf1.negate())) {
                            addLine(new int[]{curline, line},
                                    new int[]{},
                                    new int[]{},
                                    sf0, curOperator.label);
                        } else {
                            soundDing.play();
                            return this;
                        }
                    } else if (curOperator == buttonEXISTSE) {
                        // Existential elimination: the clicked line must be an implication whose
                        // antecedent is an instance of the existential's body for some constant.
                        Formula f = lines.get(curline).f;
                        Formula sf0 = f.get(0);
                        Formula sf1 = f.get(1);
                        Formula lf = lines.get(line).f;
                        if (lf.op != opIFTHEN) {
                            soundDing.play();
                            return this;
                        }
                        // Looks for a constant i such that replacing i by the bound variable in
                        // the antecedent gives the body.
                        int i = 0;
                        while (i != numMarks(opIndConst) &&
                               !sf1.equals(new Formula(lf.get(0),
                                                       new Formula(opIndConst, i),
                                                       sf0)))
                            ++i;
                        if (i == numMarks(opIndConst)) {
                            soundDing.play();
                            return this;
                        }
                        // The constant must not occur in the consequent or in any line the clicked
                        // line depends on; the consequent is then added.
                        List<Integer> c = lf.get(1).allTerminals(opIndConst);
                        if (c.contains(i)) {
                            soundDing.play();
                            return this;
                        }
                        for (int l : lines.get(line).deps) {
                            List<Integer> cl = lines.get(l).f.allTerminals(opIndConst);
                            if (cl.contains(i)) {
                                soundDing.play();
                                return this;
                            }
                        }
                        addLine(new int[]{curline, line},
                                new int[]{},
                                new int[]{},
                                lf.get(1),
                                config.get(opEXISTS) + "B");
                        redraw();
                        return this;
                    } else if (curOperator == buttonIdentityE) {
                        // IdentityElim's constructor throws when the left side does not occur in
                        // the clicked formula.
                        try {
                            Formula f = lines.get(curline).f;
                            return new IdentityElim(this, lines.get(line).f, f.get(0), f.get(1), new int[]{curline, line});
                        } catch (Exception e) {
                            soundDing.play();
                            return this;
                        }
                    } else {
                        // With no rule armed, the click selects the line.
                        setCurline(line);
                    }
                } else {
                    setOperator(null);
                    setCurline(-1);
                }
            }
            redraw();
            return this;
        }


        /**
         * Only Proof receives pointer moves, via mouseMoved.
         */
        public void moved (float x, float y) {
            this.lastX = x;
            this.lastY = y;
        }

        /**
         * Each vertical movement of more than one unit since the last reference point scrolls one
         * line, and dragging down shows earlier lines. offset stays between 0 and lines.size() -
         * 14.
         */
        public void drag (float x, float y) {
            if (y - lastY > 1.0f) {
                offset = max(min(offset - 1, lines.size() - 14), 0);
                this.lastY = y;
            } else if (lastY - y > 1.0f) {
                offset = max(min(offset + 1, lines.size() - 14), 0);
                this.lastY = y;
            }
            redraw();
        }

        public void setOperator (Button b) {
            if (curOperator != null)
                curOperator.mark = false;
            curOperator = b;
            if (curOperator != null)
                curOperator.mark = true;
        }

        // enables only the buttons whose rule applies to the selected line
        public void setCurline (int line) {
            curline = line;
            for (Button bb : buttons)
                bb.enabled = canApply(bb, curline == -1 ? null : lines.get(curline));
        }

        /**
         * Option 1 of a message returns to the menu; other options keep the proof open.
         */
        public State feedback (int x) {
            if (x == 1)
                return old;
            return this;
        }

    }

    /**
     * Premises and target are given as prefix strings, and a null target makes a free proof.
     */
    class ProblemProof extends Problem {
        boolean propositional;
        Formula[] premises;
        Formula target;
        int steps;
        String hint;
        String lesson;

        ProblemProof (String id_, String[] requires_, String label_, String[] infos_,
                      boolean propositional_, String[] premises_, String target_, int steps_, String hint_, String lesson_) {
            super(id_, requires_, label_, infos_);
            propositional = propositional_;
            premises = new Formula[premises_.length];
            for (int i = 0; i != premises_.length; ++i)
                premises[i] = new Formula(premises_[i]);
            // A null target makes the header and checking switch to free-proof mode.
            target = target_ != null ? new Formula(target_) : null;
            steps = steps_;
            hint = hint_;
            lesson = lesson_;
            // Without info text, the description shows the sequent and, when steps is positive,
            // the minimum number of lines.
            if (infos.length == 0)
                infos = new String[] { "Zu zeigen: '" + formatProof(premises, target) + "'" + (
                                            steps == 0 ? "" : " (\u2265" + steps + " Zeilen)"
                                       ) };
        }

        public State run (State old) {
             Proof p = new Proof(old, id, propositional, premises, target, steps, hint, lesson);
             // For each problem except the one that teaches assumptions, the premises become the
             // first lines. The proof is then marked unchanged so that Done at once returns
             // without checking.
             if (!id.equals("proof_assert")) {
                 for (Formula f : p.premises)
                     p.addAssertion(f);
                 p.setCurline(-1);
                 p.setChanged(false);
             }
             return p;
        }
    }

    /**
     * A missing array gives an empty result, so optional keys such as 'depends' may be left out of
     * the JSON.
     */
    public static String[] toArray (JSONArray array) {
        if (array == null)
            return new String[0];
        String[] r = new String[array.size()];
        for (int i = 0; i != array.size(); ++i)
            r[i] = array.getString(i);
        return r;
    }

    /**
     * Each JSON row becomes a row of problems, with 'proof_' prefixed to ids and dependencies. The
     * last row is the free proof, unlocked by the intro page.
     */
    public Problem[][] makeProblemsProof (boolean propositional) {
        Map<String,String[]> stringsProof = getStrings("proof");
        JSONArray p = loadJSONArray(propositional ? "problems_proof_propositional.json" : "problems_proof_predicate.json");
        Problem[][] r = new Problem[p.size() + 1][];
        for (int i = 0; i != p.size(); ++i) {
            JSONArray s = p.getJSONArray(i);
            r[i] = new Problem[s.size()];
            for (int j = 0; j != s.size(); ++j) {
                JSONObject o = s.getJSONObject(j);
                String id = "proof_" + o.getString("id");
                String[] depends = toArray(o.getJSONArray("depends"));
                for (int k = 0; k != depends.length; ++k)
                    depends[k] = "proof_" + depends[k];
                String[] info = stringsProof.get(o.getString("id"));
                if (info == null)
                    info = new String[0];
                // The default label is a row letter and a column digit: row 1, column 2 gives
                // 'B3'.
                String label = o.getString("label", str(parseChar('A'+i))+str(parseChar('1'+j)));
                // The two intro ids become info pages that additionally require the matching
                // syntax problem.
                r[i][j] = id.equals("proof_propositional_intro") ?
                          new ProblemInfo(id, prepend("lang_propositional_formula_bracket_operators", depends), label, info) :
                          id.equals("proof_predicate_intro") ?
                          new ProblemInfo(id, prepend("lang_predicate_formula_operators", depends), label, info) :
                          new ProblemProof(id, depends, label, info,
                                           propositional,
                                           toArray(o.getJSONArray("premises")),
                                           o.getString("target"),
                                           o.getInt("steps", 0),
                                           o.getString("hint"),
                                           o.getString("lesson", ""));
                }
            }

        // The free proof has no id, so it is not tracked.
        r[p.size()] = new Problem[]{
                new ProblemProof("",
                new String[]{propositional ? "proof_propositional_intro" : "proof_predicate_intro"},
                "W", new String[]{"beliebigen Beweis durchf\u00fchren"}, propositional, new String[0], null, 0, null, "") };

        return r;
    }

    /**
     * Phrase patterns for translating a binary connective into German. An entry is {lead, order of
     * first part, middle word, order of second part, ...}. A lead starting with '*' is placed
     * after the subject instead of before it.
     */
    final static Map<Operator,String[][]> connectors = initConnectors();

    /**
     * The order characters pick the word order in reorder(): '<' puts the verb before the subject,
     * '>' puts it last as in a subordinate clause, and anything else keeps subject, verb, object.
     */
    static public Map<Operator,String[][]> initConnectors () {
        Map<Operator,String[][]> r = new HashMap<Operator,String[][]>();
        r.put(opAND  , new String[][]{{"", "", "und"       , "", ""}, // <fub> <op> <sub>
                                      {"", "", "aber"      , "", ""}, // <fub>...aber <sub>
                                      {"", "", "*zugleich" , "", ""}, // <fub>... zugleich <sub>
                                      {"", "", "*zudem"    , "", ""}, // <fub>...zudem <sub>
                                      {"", "", "zugleich"  , "<", ""},  // <fub>, zugleich <sub>
                                      {"", "", "obgleich"  , ">", ""},  // <fub> obgleich... <sub>
                                      {"", "", "obwohl"    , ">", ""},  // <fub> obwohl... <sub>
                                      {"", "", "w\u00e4hrend"   , ">", ""},  // <fub> während... <sub>
                                      {"obgleich", ">", "" , "<", ""},  // obgleich... <fub> <sub>
                                      {"obwohl"  , ">", "" , "<", ""},  // obwohl... <fub> <sub>
                                      {"w\u00e4hrend" , ">", "" , "<", ""}}  // während... <fub> <sub>
                                      );
        r.put(opOR   , new String[][]{{"", "", "oder"      , "", ""}});
        r.put(opIFTHEN,new String[][]{{"wenn" , ">", "dann", "<", ""}, // wenn <sub> dann <fub>
                                      {"wenn" , ">", ""    , "<", "", ""}, // wenn <sub> <fub>
                                      {"falls", ">", ""    , "<", "", ""}, // falls <sub> <fub>
                                      {"*nur dann", "", "wenn", ">", ""}, // <fub> nur dann wenn <sub>
                                      {"*nur"     , "", "wenn", ">", ""}, // <fub> nur wenn <sub>
                                      {"*nur" , "", "falls", ">", ""} // <fub> nur falls <sub>
                                      });
        r.put(opIF, new String[][]{{"*dann" , "", "wenn",">", ""}, // <fub> dann wenn <sub>
                                   {""      , "", "wenn",">", ""}, // <fub> wenn <sub>
                                   {""      , "", "falls",">", ""}, // <fub> falls <sub>
                                   {""      , "", "sofern",">", ""}, // <fub> sofern <sub>
                                   {"nur wenn", ">", "" ,"<", ""}, // nur wenn <sub> <fub>
                                   {"nur falls", ">", ""  ,"<", ""} // nur falls <sub> <fub>
                                      });
        r.put(opIFF,new String[][]{{"*genau dann", "", "wenn",">", ""}, // <fub> genau dann wenn <sub>
                                   {"*dann und nur dann","", "wenn",">", ""}, // <fub> dann und nur dann wenn <sub>
                                   {"genau dann wenn", ">", "", "<", ""} // genau dann wenn <sub> <fub>
                                      });
        r.put(opXOR, new String[][]{{"entweder","","oder"   ,"",""}, // entweder <fub> oder <sub>
                                    {"entweder","<","oder"   ,"",""}, // entweder <sub> oder <fub>
                                    {""        ,"","au\u00dfer" , "-", "*"}, // <fub> außer <sub>
                                    {""        , "","es sei denn", "-", "*"} });

        r.put(opNOR, new String[][]{{"weder", "<", "noch", "<", ""}});
        return r;
    }

    /**
     * Returns the letter with probability 2/3, since random(1.5) < 1 two times in three, and its
     * negation otherwise.
     */
    public Formula randomSentenceLiteral () {
        Formula f = new Formula(opSentence, parseInt(random(numMarks(opSentence))));
        return random(1.5f) < 1 ? f : f.negate();
    }

    /**
     * A left-nested chain of one connective over literals: 3 operators give ((l op l) op l) op l.
     */
    public Formula randomFormulaForTranslationAssociative (int operators) {
        if (operators == 0)
            return randomSentenceLiteral();
        else {
            Formula f = new Formula(random(2) < 1 ? opAND : opOR, -1, new Formula[]{randomSentenceLiteral(), randomSentenceLiteral()});
            while (--operators > 0)
                f = new Formula(f.op, -1, new Formula[]{f, randomSentenceLiteral()});
            return f;
        }
    }

    public Formula randomFormulaForTranslation (int operators) {
        if (operators == 0)
            return randomSentenceLiteral();
        else {
            // weight of meta-operations are 0.15, 0.5, 0.2 => rest is: # 0.15
            // r: interval is [0,1)
            float r = random(1);
            r -= 0.15f;
            if (r < 0) {
                return randomFormulaForTranslation(operators - 1).negate();
            }
            r -= 0.5f;
            if (r < 0)
                return randomFormulaForTranslationAssociative(operators);
            // The operators left after this node split between the two chains at n below operators
            // - 1.
            int n = parseInt(random(operators - 1));
            Formula f = new Formula(opIFF, -1, new Formula[]{randomFormulaForTranslationAssociative(n), randomFormulaForTranslationAssociative(operators - 1 - n)});
            r -= 0.2f;
            // Turns the biconditional into an implication with probability 0.2 overall, since 0.65
            // was already subtracted from r.
            if (r < 0)
                f.op = opIFTHEN;
            return f;
        }
    }

  /**
   * One construction task: the text shown, the bracket style for comparison, and the accepted
   * solutions.
   */
  class SyntaxTask {
    String task;
    boolean brackets;
    Formula[] solutions;
    SyntaxTask(String task, boolean brackets, Formula[] solutions) {
      this.task = task;
      this.brackets = brackets;
      this.solutions = solutions;
    }
    /**
     * Compares printed forms in the task's style. Without brackets, 'p∧(q∧r)' and '(p∧q)∧r' both
     * print as 'p∧q∧r', so either tree is accepted.
     */
    public boolean check(Formula f) {
      boolean correct = false;
      for (Formula s : solutions)
        correct |= formatFormula(f, brackets).equals(formatFormula(s, brackets));
      return correct;
    }
  }


  /**
   * Picks uniformly among the terms in canUse and all constants. With two terms and 5 constants, r
   * < 2 takes a term and r = 4 gives constant 2.
   */
  public Formula randVar(List<Formula> canUse) {
    int r = PApplet.parseInt(random(canUse.size() + numMarks(opIndConst)));
    return (r < canUse.size()) ? canUse.get(r) : new Formula(opIndConst, r - canUse.size());
  }

  /**
   * Builds a relation or identity over two terms, or a predicate over one. Required terms are
   * placed first, so two required terms force a binary atom. One result in four is negated.
   */
  public Formula randomLiteral(List<Formula> mustUse, List<Formula> canUse) {
    Formula f;
    
    // Relations are used for two required terms or on a coin flip; identity replaces the relation
    // one time in three.
    if (mustUse.size() == 2 || random(2) < 1) {
      f = new Formula(opRelation, PApplet.parseInt(
      random(numMarks(opRelation))), new Formula[] {
        randVar(canUse), randVar(canUse)
      } );
      if (!mustUse.isEmpty()) {
        int r = PApplet.parseInt(random(2));
        f.subformulas[r] = mustUse.get(0);
        if (mustUse.size() == 2) f.subformulas[1 - r] = mustUse.get(1);
      }
      // The relation letter is dropped and identity takes value -1.
      if (random(3) < 1) {
        f.op = opIdentity;
        f.value = -1;
      }
    } else {
      f = new Formula(opPredicate, PApplet.parseInt(
      random(numMarks(opPredicate))), new Formula[] { 
        (mustUse.size() == 1 ? mustUse.get(0) : randVar(canUse)) 
      } );
    }
    return (random(4) < 1) ? f.negate() : f;
  }

  public Formula randomChain(int operators, Operator op, List<Formula> mustUse, List<Formula> canUse) {
    // Operators must be non-negative, because the loop below counts up to exactly that number. A
    // quantifier spends one operator, so its body gets operators - 1. None is nested once two
    // terms are required, because a literal holds two at most.
    if (operators > 0 && mustUse.size() < 2 && random(4) < 1)
      return randomQuantification(operators - 1, mustUse, canUse);
    
    Formula f = randomLiteral(mustUse, canUse);
    // After the first literal has used the first of two required terms, that term is dropped, so
    // later literals need only the second.
    if (mustUse.size() > 1) mustUse.remove(mustUse.get(0));
    for (int i = 0; i != operators; i++)
      f = new Formula(op, -1, new Formula[] {
        randomLiteral(mustUse, canUse), f
      }
      );
    return f;
  }

  /**
   * A structural search, needed because Formula.equals(Formula) is not used by List.contains.
   */
  public static boolean contains(List<Formula> l, Formula x) {
    for (Formula f : l)
      if (f.equals(x)) return true;
    return false;
  }
  
  /**
   * Introduces the lowest variable index not yet in canUse and requires it in the body. The body
   * is one chain or, with probability 1/3 when more than one operator remains, an implication of
   * two chains sharing the operators. The quantifier is FORALL or EXISTS at even odds and is
   * negated one time in four.
   */
  public Formula randomQuantification(int operators, List<Formula> mustUse, List<Formula> canUse) {
    Formula f = new Formula(opIndVar, 0);
    // Raises the index until the variable is unused, so nested quantifiers bind x0, then x1, and
    // so on.
    while (contains(canUse, f))
      f.value++;
    List<Formula> nMustUse = new ArrayList(mustUse), nCanUse = new ArrayList(canUse);
    nMustUse.add(f);
    nCanUse.add(f);
    Formula sf;
    // The implication itself spends one operator, so the chains share operators - 1.
    if (operators > 1 && random(3) < 1) {
      int n = PApplet.parseInt(random(operators - 1));
      sf = new Formula(opIFTHEN, -1, new Formula[] {
          randomChain(n, (random(3) < 2) ? opAND : opOR, nMustUse, nCanUse),
          randomChain((operators - 1) - n, (random(3) < 2) ? opAND : opOR, nMustUse, nCanUse)
        }
      );
    } else {
      sf = randomChain(operators, (random(3) < 2) ? opAND : opOR, nMustUse, nCanUse);
    }
    f = new Formula((random(2) < 1) ? opFORALL : opEXISTS, -1, new Formula[] {
        f, sf
      }
    );
    return (random(4) < 1) ? f.negate() : f;
  }

  // k pairwise distinct random numbers from 0 to n - 1
  public int[] randomUnique(int k, int n) {
    int[] r = new int[k];
    // k must not exceed n, or no set of distinct values exists and the loop does not end.
    for (int i = 0; i != k; i++)
      while (true) {
        r[i] = PApplet.parseInt(random(n));
        boolean unique = true;
        for (int j = 0; j != i; j++)
          unique &= r[j] != r[i];
        if (unique) break;
      }
    return r;
  }

  /**
   * Maps letters to German words and renders a formula as a sentence. sentences gives each
   * sentence letter a predicate-logic atom through which propositional formulas are spelled out.
   * names, predicates and relations give the words for constants and one- and two-place letters.
   */
  class TranslationScheme {
    Map<Integer, Formula> sentences;  
    Map<Integer, String> names;
    Map<Integer, String[]> predicates;
    Map<Integer, String[]> relations;
    /**
     * Capitalises the first letter of the sentence and adds a full stop.
     */
    public String evaluate(Formula f) {
      String r = evaluate(f, "", '-');
      return r.substring(0, 1).toUpperCase() + r.substring(1) + ".";
    }
    /**
     * s is {clause, subject, verb, object, rest}. The clause is placed first unless it starts with
     * '*', in which case it goes after the verb group, with the marker removed.
     */
    private String reorder(String[] s, char order) {
      String[] x = new String[] {
        s[1], s[2], trim(s[3] + " " + s[4])
      };
      // A starred clause is moved behind the verb, in front of object and rest.
      if (s[0].startsWith("*"))
        x[2] = trim(s[0].substring(1) + " " + x[2]);
      String t;
      if (order == '<')
        t = trim(x[1] + " " + trim(x[0] + " " + x[2]));
      else if (order == '>')
        t = trim(x[0] + " " + trim(x[2] + " " + x[1]));
      else
        t = trim(x[0] + " " + trim(x[1] + " " + x[2]));
      // Unstarred clauses lead, as with 'wenn'.
      if (!s[0].startsWith("*"))
        t = trim(s[0] + " " + t);
      return t;
    }
    /**
     * For predicates, x is {verb, complement}, for example {'ist', 'alt'}, giving 'Adam ist alt'.
     * A term that is no constant is printed as its mark, such as the variable under a quantifier.
     * Atoms of other kinds give null.
     */
    private String evaluateLiteral(Formula f, String clause, char order) {
      Formula fpos = (f.op != opNOT) ? f : f.get(0);
      if (fpos.op == opSentence) {
        Formula x = sentences.get(fpos.value);
        return evaluate((f.op != opNOT) ? x : x.negate(), clause, order);
      } else if (fpos.op == opPredicate || fpos.op == opRelation || fpos.op == opIdentity) {
        String[] s;
        if (fpos.op == opPredicate) {
          Formula sf = fpos.get(0);
          String[] x = predicates.get(fpos.value);
          s = new String[] {
            clause, (sf.op == opIndConst) ? names.get(sf.value) : formatFormula(sf, false), x[0], "", x[1]
          };
        } else {
          Formula sf0 = fpos.get(0);
          Formula sf1 = fpos.get(1);
          String[] x = fpos.op == opRelation ? relations.get(fpos.value) : new String[] {
            "ist", "identisch mit"
          };
          String n0 = (sf0.op == opIndConst) ? names.get(sf0.value) : formatFormula(sf0, false);
          String n1 = (sf1.op == opIndConst) ? names.get(sf1.value) : formatFormula(sf1, false);
          // The same term on both sides reads 'sich selbst'.
          if (sf0.equals(sf1)) n1 = "sich selbst";
          s = new String[] {
            clause, n0, x[0], x[1].equals("") ? n1 : "", x[1].equals("") ? "" : (x[1] + " " + n1)
          };
        }
        // Negation inserts 'nicht' before the last part.
        if (f.op == opNOT) s[4] = trim("nicht " + s[4]);
        return reorder(s, order);
      } else 
        return null;
    }
    /**
     * Literals are spelled directly. Quantifiers and negations make a main clause followed by a
     * 'dass' clause in verb-final order, and binary connectives use a random pattern from
     * connectors.
     */
    private String evaluate(Formula f, String clause, char order) {
      if (f.isLiteral()) return evaluateLiteral(f, clause, order);
      Formula fpos = (f.op != opNOT) ? f : f.get(0);
      // A negated FORALL reads 'für nicht jede Person'.
      if (fpos.op == opFORALL) {
        return reorder(new String[] {
          clause, trim("für " + (f.op == opNOT ? "nicht" : "")) + " jede Person " + formatFormula(fpos.get(0), false), "gilt", "", ""
        }, order) 
          + ", dass " + evaluate(fpos.get(1), "", '>');
      } else if (fpos.op == opEXISTS) {
        return reorder(new String[] {
          clause, "es", "gibt", "", (f.op == opNOT ? "keine" : "mindestens eine") + " Person " + formatFormula(fpos.get(0), false)
        }, order) + ", so dass " + evaluate(fpos.get(1), "", '>');
      } else if (fpos.op == opIOTA) {
        return null;
      } else if (f.op == opNOT) {
        // A negated compound formula is paraphrased as 'es ist nicht der Fall, dass ...'.
        return reorder(new String[] {
          clause, "es", "ist", "", "nicht der Fall"
        }, order) + ", dass " + evaluate(f.get(0), "", '>');
      } else {
        // Once a clause is already given, only patterns without a lead word are accepted.
        String[][] t = connectors.get(f.op);
        String[] x;
        // Redraws until a pattern with an empty lead comes up whenever a clause is given.
        do { x = t[PApplet.parseInt(random(t.length))]; } while (!clause.equals("") && !x[0].equals(""));
        String c = trim(clause + " " + x[0]);
        return evaluate(f.get(0), c, x[1].equals("") ? order : x[1].charAt(0)) 
          + ", " + evaluate(f.get(1), x[2], x[3].equals("") ? order : x[3].charAt(0));
      }
    }
  }  

  /**
   * Names for the individual constants; randomTranslationScheme draws distinct ones.
   */
  static final String[] properNames = new String[] {
    "Adam", "Bettina", "Chris", "Dorothea", "Emil", "Fabrizia", "Gustav", "Hanna", "Ingo", "Jasmin", "Klaus", "Lena", "Martin", "Nadine", "Otto", "Paula", "Ronald", "Sabine", "Theresa", "Uwe", "Vera", "Wilbur", "Zora"
  };
  static final String[] adjectives = new String[] {
    "alt", "jung", "hübsch", "fleißig", "schlau", "geizig", "geschwätzig"
  };
  static final String[] verbsIntransitive = new String[] {
    "sitzt", "lacht", "läuft", "rennt"
  };
  static final String[] verbsTransitive = new String[] {
    "mag", "kennt"
  };
  static final String[][] verbsAdverbial = new String[][] {
    {
      "tanzt", "mit"
    }
    , {
      "spricht", "mit"
    }
    , {
      "lästert", "über"
    }
    , {
      "geht", "zu"
    }
    , 
  };

  /**
   * Draws distinct words. Predicates come from adjectives (with 'ist') or intransitive verbs, and
   * relations from transitive verbs or verb-preposition pairs.
   */
  public TranslationScheme randomTranslationScheme(int numNames, int numPredicates, int numRelations) {
    TranslationScheme t = new TranslationScheme();
    t.names = new HashMap();
    int[] x = randomUnique(numNames, properNames.length);
    for (int i = 0; i != numNames; i++)   
      t.names.put(i, properNames[x[i]]);

    t.predicates = new HashMap();
    x = randomUnique(numPredicates, adjectives.length + verbsIntransitive.length);
    for (int i = 0; i != numPredicates; i++)   
      t.predicates.put(i, (x[i] < adjectives.length) ? new String[] {
        "ist", adjectives[x[i]]
      }
      : new String[] {
        verbsIntransitive[x[i] - adjectives.length], ""
      }
      );

    t.relations = new HashMap();
    x = randomUnique(numRelations, verbsTransitive.length + verbsAdverbial.length);
    for (int i = 0; i != numRelations; i++)   
      t.relations.put(i, (x[i] < verbsTransitive.length) ? new String[] {
        verbsTransitive[x[i]], ""
      }
      : verbsAdverbial[x[i] - verbsTransitive.length]
    );

    // Sentence letters 0 and 1 become predicate i applied to constant i.
    t.sentences = new HashMap();
    for (int i = 0; i != 2; i++)
      t.sentences.put(i, new Formula(opPredicate, i, new Formula[] {
            new Formula(opIndConst, i)
          }
          ));
    // Letters 2 to 4 become relation i - 2 from constant i to a random constant, so the scheme
    // needs at least 5 names and 3 relations.
    for (int i = 2; i != 5; i++)
      t.sentences.put(i, new Formula(opRelation, i - 2, new Formula[] {
            new Formula(opIndConst, i), new Formula(opIndConst, PApplet.parseInt(random(numNames)))
          }
          ));


    return t;
  }


  /**
   * Compares after renaming bound variables by nesting order, so Ax1P0x1 is accepted for Ax0P0x0.
   * The constructor normalises the passed array in place.
   */
  class SyntaxTaskVariants extends SyntaxTask {
    SyntaxTaskVariants(String task, boolean brackets, Formula[] solutions) {
      super(task, brackets, solutions);
      for (int i = 0; i != solutions.length; i++)   
        solutions[i] = solutions[i].normalizeQuantification();
    }
    /**
     * The answer is normalised the same way as the solutions.
     */
    @Override public boolean check(Formula f) {
      return super.check(f.normalizeQuantification());
    }
  }


  /**
   * Fixed translation tasks shown in a Syntax state without brackets.
   */
  class ProblemTranslation extends Problem {
    boolean propositional;
    SyntaxTask[] tasks;
    ProblemTranslation(String id, String[] depends, String label, String[] infos, boolean propositional, SyntaxTask[] tasks) {
      super(id, depends, label, infos);
      this.propositional = propositional;
      this.tasks = tasks;
    }
    @Override public State run(State old) {
      return new Syntax(old, id, propositional, false, tasks, false, true);
    }
  }

  class ProblemTranslationRandom extends Problem {
    boolean propositional;
    ProblemTranslationRandom(String[] depends, String label, String[] infos, boolean propositional) {
      super("", depends, label, infos);
      this.propositional = propositional;
    }
    /**
     * Random translation tasks: a key of letter meanings followed by fifteen sentences to express.
     */
    @Override public State run(State old) {
      String base = "";
      TranslationScheme t = randomTranslationScheme(5, 3, 3);
      SyntaxTask[] tasks = new SyntaxTask[15];
      if (propositional) {
        for (int i = 0; i != 5; i++) {
          Formula f = t.sentences.get(i);
          if (f != null)
            base += (base.equals("") ? "" : " <<br>> ") + formatMark(opSentence, i) 
              + ": '" + t.evaluate(f) + "'";
        }
        base += " <<par>> Baue eine Formel, die folgendem Satz entspricht: <<br>> ";
        // (2 + i) / 5 operators: 0 for the first three tasks, 1 for the next five, 2 for five
        // more, and 3 for the last two.
        for (int i = 0; i != 15; i++) { 
          Formula f = randomFormulaForTranslation((2 + i) / 5);
          tasks[i] = new SyntaxTaskVariants(base + "'" + t.evaluate(f) + "'", false, new Formula[] { 
            f
          } 
          );
        }
      } else {
        // Predicate tasks list the five names, three predicates and three relations.
        for (int j = 0; j != 5; j++)   
          base += (j == 0 ? "" : "   ") + formatMark(opIndConst, j) + ": '" + t.names.get(j) + "'";
        if (t.names.size() != 0)
          base += " <<br>> ";
        for (int j = 0; j != 3; j++)
          base += (j == 0 ? "" : "   ") + formatMark(opPredicate, j) + ": "
            + "'... " + t.predicates.get(j)[0] + " " + t.predicates.get(j)[1] + "'";
        if (t.predicates.size() != 0)
          base += " <<br>> ";
        for (int j = 0; j != 3; j++)
          base += (j==0 ? "" : "   ") + formatMark(opRelation, j) + ": "
            + "'... " + t.relations.get(j)[0] + " " + t.relations.get(j)[1] + " ...'";
        base += " <<par>> Baue eine Formel, die folgendem Satz entspricht: <<br>> ";
        for (int i = 0; i != 15; i++) { 
          // i / 5 gives 0, 1 and 2 operators inside the quantifier for the three groups of five.
          Formula f = randomQuantification(i / 5, new ArrayList(), new ArrayList());
          tasks[i] = new SyntaxTaskVariants(base + "'" + t.evaluate(f) + "'", false, new Formula[] { 
            f
          } 
          );
        }
      }
      return new Syntax(old, id, propositional, false, tasks, false, true);
    }
  }

  // the translation problems that open the semantics planets: an info, fixed tasks and random ones
  public Problem[] makeProblemsTranslation(boolean propositional) {
    String key = propositional ? "sem_propositional_translation" : "sem_predicate_translation";
    String base;
    String[][] sentences; // the sentence, then the formulas it says
    if (propositional) {
      base = formatMark(opSentence, 0) + ": 'Adam ist alt' <<br>> " + formatMark(opSentence, 1) + ": 'Bettina lacht' <<br>> "
        + formatMark(opSentence, 2) + ": 'Chris sitzt'";
      sentences = new String[][] {
        {"Adam ist alt und Bettina lacht.", "&p0p1"},
        {"Wenn Adam alt ist, dann lacht Bettina.", ">p0p1"},
        {"Adam ist nicht alt oder Bettina lacht.", "v-p0p1"},
        {"Weder ist Adam alt, noch lacht Bettina.", "-vp0p1", "&-p0-p1"},
        {"Bettina lacht genau dann, wenn Chris sitzt.", "#p1p2"}
      };
    } else {
      base = formatMark(opIndConst, 0) + ": 'Adam'   " + formatMark(opIndConst, 1) + ": 'Bettina' <<br>> "
        + formatMark(opPredicate, 0) + ": '... ist alt'   " + formatMark(opPredicate, 1) + ": '... lacht' <<br>> "
        + formatMark(opRelation, 0) + ": '... mag ...'";
      sentences = new String[][] {
        {"Adam mag Bettina.", "R0a0a1"},
        {"Jede Person ist alt.", "Ax0P0x0"},
        {"Es gibt mindestens eine Person, die lacht.", "Ex0P1x0"},
        {"Jede Person, die alt ist, lacht.", "Ax0>P0x0P1x0"},
        {"Adam mag jede Person.", "Ax0R0a0x0"}
      };
    }
    base += " <<par>> Baue eine Formel, die folgendem Satz entspricht: <<br>> ";
    SyntaxTask[] tasks = new SyntaxTask[sentences.length];
    for (int i = 0; i != sentences.length; i++) {
      Formula[] solutions = new Formula[sentences[i].length - 1];
      for (int j = 0; j != solutions.length; j++)
        solutions[j] = new Formula(sentences[i][j + 1]);
      // The prompt repeats the key before each sentence.
      String task = base + "'" + sentences[i][0] + "'";
      // bound variables may be named freely where quantifiers are in play
      tasks[i] = propositional ? new SyntaxTask(task, false, solutions) : new SyntaxTaskVariants(task, false, solutions);
    }
    return new Problem[] {
      new ProblemInfo(key, new String[] { propositional ? "lang_propositional_syntax" : "lang_predicate_syntax" },
        "Übersetzung", toArray(translations.getJSONArray(key))),
      new ProblemTranslation(key + "_sentences", new String[] { key }, "Sätze", new String[] { "Deutsche Sätze in Formeln übersetzen" },
        propositional, tasks),
      new ProblemTranslationRandom(new String[] { key }, "Z", new String[] { "Zufällige Sätze übersetzen (optional)" }, propositional)
    };
  }
  
  /**
   * Adds a choice of logical status. check() first requires a correct table, then compares the
   * choice with the last column: all true is tautological, all false contradictory, mixed
   * contingent.
   */
  class TruthTableType extends TruthTableTest
  {
    Button buttonTautological,buttonContingent,buttonContradictory;
    
    TruthTableType(State old,Formula f,int difficulty,String id,String lesson)
    {
      super(old,f,difficulty,id,lesson);
      buttons.add(buttonTautological = new Button("tautologisch",25,7.5f,7,2));
      buttons.add(buttonContingent = new Button("kontingent",25,10,7,2));
      buttons.add(buttonContradictory = new Button("kontradiktorisch",25,12.5f,7,2));
    }
    
    public void paint()
    {
      textAlign(CENTER);
      textFont(nFont);
      fill(BLACK);
      noStroke();
      myText("logischer Status?",28.5f,6);
      super.paint();
    }

    /**
     * A table error is reported first.
     */
    public String check()
    {
      String c = super.check();
      if(!c.equals("")) return c;
      int ts = 0;
      int fs = 0;
      // Counts true and false values in the last column, which holds f.
      for(int i=0;i!=t.numLines;i++)
      {
        if(t.values[(col.length-1)*t.numLines+i]) ts++;
        else fs++;
      }
      // Each button's mark must agree with its condition, so exactly the right button must be
      // marked.
      if(buttonTautological.mark != (ts==t.numLines) || buttonContradictory.mark != (fs==t.numLines) || buttonContingent.mark != (ts>0 && fs>0)) return "Typ der Formel ist falsch.";
      return "";
    }
    
    /**
     * The three status buttons act as radio buttons; other clicks go to the table.
     */
    public State click(float x,float y)
    {
      if(buttonTautological.inside(x,y))
      {
        buttonTautological.mark = buttonContradictory.mark = buttonContingent.mark = false;
        buttonTautological.mark = true;
      }
      else if(buttonContradictory.inside(x,y))
      {
        buttonContradictory.mark = buttonTautological.mark = buttonContingent.mark = false;
        buttonContradictory.mark = true;
      }
      else if(buttonContingent.inside(x,y))
      {
        buttonContingent.mark = buttonTautological.mark = buttonContradictory.mark = false;
        buttonContingent.mark = true;
      }
      else return super.click(x,y);
      redraw();
      return this;
    }
  }
  /**
   * Like ProblemTruthTable, but opens the table with the status choice.
   */
  class ProblemTruthTableType extends Problem
  {
    Formula f;
    int difficulty;
    String lesson;
    ProblemTruthTableType(String id,String[] depends,String label,String[] infos,Formula f,int difficulty,String lesson)
    { super(id,depends,label,!(infos.length==0)?infos:new String[]{formatFormula(f,true)}); this.f = f; this.difficulty = difficulty; this.lesson = lesson; }
    public State run(State old) { return new TruthTableType(old,f,difficulty,id,lesson); }
  }
  /**
   * Lets the player build a formula and then opens its table.
   */
  class FormulaEditorTruthTable extends FormulaEditor
  { 
    /**
     * Done with a formula selected opens its table at difficulty 6, where any value is accepted
     * and no help is shown.
     */
    FormulaEditorTruthTable(State old) { super(old,true,true,false); }
    public State click(float x,float y)
    {
      State s = super.click(x,y);
      if(s == old && get() != null) return new TruthTableTest(old,get(),6,"","");
      return s;
    }
  }
   
  /**
   * Random formula for the table with status choice; same parameters as ProblemTruthTableRandom.
   */
  class ProblemTruthTableTypeRandom extends Problem
  {
    Range[] ranges = new Range[]{new Range("Schwierigkeit",1,6,5),new Range("Operatoren",1,12,6),new Range("Satzbuchstaben",1,4,3)};
    ProblemTruthTableTypeRandom()
    { super("",new String[]{"log_prop_truth_tables"},"Z",new String[]{"Zufällige Formel mit Wahrheitswerttabelle lösen"}); }
    public State run(State old)
    {
      return new ParamSelect(old,ranges)
      {
        public State click(float x,float y)
        {
          State s = super.click(x,y);
          // operators is raised to letters - 1 so that make() can reach the letter count.
          if(s == old) return new TruthTableType(old,make(true,true,ranges[2].value,max(ranges[2].value-1,ranges[1].value)),ranges[0].value,"","");
          return s;
        }
      };
    }
  }
  /**
   * Like FormulaEditorTruthTable, but opens the table with the status choice.
   */
  class FormulaEditorTruthTableType extends FormulaEditor
  { 
    FormulaEditorTruthTableType(State old) { super(old,true,true,false); }
    public State click(float x,float y)
    {
      State s = super.click(x,y);
      if(s == old && get() != null) return new TruthTableType(old,get(),6,"","");
      return s;
    }
  }
  /**
   * Keeps one editor across visits, as ProblemTruthTableSelect does.
   */
  class ProblemTruthTableTypeSelect extends Problem
  {
    FormulaEditorTruthTableType fe;
    ProblemTruthTableTypeSelect()
    { super("",new String[]{"log_prop_truth_tables"},"W",new String[]{"Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)"}); fe = new FormulaEditorTruthTableType(null); }
    public State run(State old)
    { fe.old = old; return fe; }
  }
    
  static final String[] truthTableTypeProblems = new String[]{"p0vp1","&p0vp1-p0","vp0vp1-p0",">&>p0p1p1p0"};
  /**
   * Rows: intro pages, fixed status tables, then one row per JSON group of implications and of
   * equivalences.
   */
  public Problem[][] makeProblemsTruthTable()
  {
    JSONArray pi = loadJSONArray("problems_propositional_implications.json");
    JSONArray pe = loadJSONArray("problems_propositional_equivalences.json");
    Problem[][] r = new Problem[pi.size()+pe.size()+2][];
    
    int n = 0;
    // Info pages for logical properties and relations.
    r[n++] = new Problem[]{new ProblemInfo("log_prop",new String[]{"sem_models"},"Logische Eigenschaften",toArray(translations.getJSONArray("log_prop"))),new ProblemInfo("log_relation",new String[]{"log_prop"},"Logische Beziehungen",toArray(translations.getJSONArray("log_relation")))};
    r[n++] = new Problem[]{new ProblemInfo("log_prop_truth_table0",new String[]{"sem_truth_table_complex","log_prop"},"Wahrheitswerttabellen",toArray(translations.getJSONArray("log_prop_truth_tables"))),
        new ProblemTruthTableType("log_prop_truth_table1",new String[]{"log_prop_truth_table0"},"(1)",new String[0],new Formula("vp0p1"),4,""),
        new ProblemTruthTableType("log_prop_truth_table2",new String[]{"log_prop_truth_table0"},"(2)",new String[0],new Formula("&p0v-p1-p0"),4,""),
        new ProblemTruthTableType("log_prop_truth_table3",new String[]{"log_prop_truth_table0"},"(3)",new String[0],new Formula("vp0v-p1-p0"),4,""),
        new ProblemTruthTableType("log_prop_truth_tables",new String[]{"log_prop_truth_table1","log_prop_truth_table2","log_prop_truth_table3"},"(4)",new String[0],new Formula(">&>p0p1p1p0"),4,""),
        new ProblemTruthTableTypeRandom(),
        new ProblemTruthTableTypeSelect()};
    
    for(int i=0;i!=pi.size();i++)
    {
      JSONArray s = pi.getJSONArray(i);
      r[n] = new Problem[s.size()];
      for(int j=0;j!=s.size();j++)
      {
        JSONObject o = s.getJSONObject(j);
        String id = "truth_table_propositional_implication_"+o.getString("id");
        String[] depends = toArray(o.getJSONArray("depends"));
        for(int k=0;k!=depends.length;k++) depends[k] = "truth_table_propositional_implication_"+depends[k];
        String[] premises = toArray(o.getJSONArray("premises"));
        String target = o.getString("target");
        // conjunction of all premises implies the target
        Formula f;
        // Premises are joined by AND, nested to the left, and the whole implies the target, so the
        // table is a tautology exactly when the premises imply it.
        if(premises.length != 0)
        {
          f = new Formula(premises[0]);
          for(int k=1;k!=premises.length;k++) f = new Formula(opAND,-1,new Formula[]{f,new Formula(premises[k])});
          f = new Formula(opIFTHEN,-1,new Formula[]{f,new Formula(target)});
        }
        else f = new Formula(target);
        // The labels count from n - 2, past the two fixed rows, so the first JSON group is 'A'.
        r[n][j] = new ProblemTruthTableType(id,prepend("log_prop_truth_tables",depends),""+((char)('A'+n-2))+((char)('1'+j)),new String[0],f,o.getInt("difficulty",4),o.getString("lesson",""));
        
      }
      n++;
    }
    for(int i=0;i!=pe.size();i++)
    {
      JSONArray s = pe.getJSONArray(i);
      r[n] = new Problem[s.size()];
      for(int j=0;j!=s.size();j++)
      {
        JSONObject o = s.getJSONObject(j);
        String id = "truth_table_propositional_equivalence_"+o.getString("id");
        String[] depends = toArray(o.getJSONArray("depends"));
        for(int k=0;k!=depends.length;k++) depends[k] = "truth_table_propositional_equivalence_"+depends[k];
        String[] formulas = toArray(o.getJSONArray("formulas"));
        Formula f = new Formula(opIFF,-1,new Formula[]{new Formula(formulas[0]),new Formula(formulas[1])});
        r[n][j] = new ProblemTruthTableType(id,prepend("log_prop_truth_tables",depends),""+((char)('A'+n-2))+((char)('1'+j)),new String[0],f,o.getInt("difficulty",4),o.getString("lesson",""));
        
      }
      n++;
    }
    
    return r;
  }
  
  
  
  /**
   * Toggles one negation: ¬φ gives φ and φ gives ¬φ. The tableau uses it to test whether two
   * literals contradict.
   */
  public static Formula invert(Formula f)
  {
    return f.op == opNOT?f.get(0):f.negate();
  }
  
  /**
   * Rule name of the root, matching the tableau buttons: 'K' conjunction, 'NK' negated
   * conjunction, 'DN' double negation, and so on. Letters give 'P' and negated letters 'NP', for
   * which no button exists.
   */
  public static String tableauType(Formula f)
  {
    if(f.op == opSentence) return "P";
    else if(f.op == opNOT)
    {
      Formula sf = f.get(0);
      if(sf.op == opNOT) return "DN";
      else return "N"+tableauType(sf);
    }
    else if(f.op == opAND) return "K";
    else if(f.op == opOR) return "D";
    else if(f.op == opIFTHEN) return "I";
    else if(f.op == opIF) return "C";
    else if(f.op == opIFF) return "B";
    else if(f.op == opXOR) return "X";
    else if(f.op == opNAND) return "S";
    else if(f.op == opNOR) return "W";
    else if(f.op == opFORALL) return "A";
    else if(f.op == opEXISTS) return "E";
    return "";
  }

    /**
     * Analytic tableau. Nodes form a tree, and each path from the root is a branch. Applying a
     * rule appends its result below each open leaf of that node's subtree and tags the new nodes
     * with the step number. Closing marks a literal as contradicted by an ancestor. Steps count
     * from 1 so that undo can remove what the last one made.
     */
    class TruthTree extends State {
        /**
         * One formula in the tableau; the fields below record how it was used.
         */
        class Node {
            Formula formula;
            Node parent;
            List<Node> children = new ArrayList<Node>();
            /**
             * The ancestor this literal was closed against, or null.
             */
            Node closed = null;
            int closing = 0; // number of nodes closed against this one
            /**
             * The step at which this node was expanded or closed, 0 if not yet.
             */
            int step = 0;
            /**
             * The step that created this node, 0 for the initial formulas.
             */
            int made = 0;
            String rule = ""; // rule applied at this node
            /**
             * The horizontal extent in logical units; children split their parent's width.
             */
            float x = 0, w = 32;

            Node(Formula formula, Node parent) {
                this.formula = formula;
                this.parent = parent;
                if (parent != null) parent.children.add(this);
            }

            /**
             * Adds the alternatives below each leaf of this subtree, skipping closed nodes.
             * formulas[b] is one branch, a chain of nodes, and the width is split evenly: 'D'
             * halves a leaf's width into two one-formula branches, while 'K' puts both conjuncts
             * on one branch.
             */
            public void extend(Formula[][] formulas, int made) {
                if (closed != null) return;
                if (children.isEmpty()) {
                    float x = this.x, w = this.w / formulas.length;
                    for (Formula[] i : formulas) {
                        Node n = this;
                        for (Formula j : i) {
                            n = new Node(j, n);
                            n.made = made;
                            n.x = x;
                            n.w = w;
                        }
                        x += w;
                    }
                } else {
                    for (Node n : children) n.extend(formulas, made);
                }
            }

            /**
             * Returns false and leaves the tree unchanged when the rule name does not fit the
             * formula's shape. Whether it is the right rule is judged by click() below difficulty
             * 2 and by incorrect() on Done.
             */
            public boolean execute(int n, String type) {
                if (type.equals("S") || type.equals("NS")) return false;
                if (formula.isLiteral()) return false;
                Formula sf = formula;
                Formula[][] f = null;

                // Negation is expressed by the rule name, so only the negated formula's parts are
                // used below.
                if (sf.op == opNOT) sf = sf.get(0);
                // A one-child formula after stripping one negation means a double negation, which
                // 'DN' unwraps.
                if (sf.subformulas.length == 1) {
                    if (type.equals("DN")) f = new Formula[][] {{ sf.get(0) }};
                }
                else if (sf.isQuantification()) {
                    if (type.equals("E") || type.equals("NA")) {
                        Set<Integer> l = new TreeSet<Integer>();

                        for (Node i = parent; i != null; i = i.parent)
                            i.formula.allTerminals(opIndConst, l);
                        moreTerminals(l);
                        // The new constant gets the lowest index not collected; with constants
                        // {0, 1, 3} the instance uses 2.
                        int c = 0;
                        while (l.contains(c)) ++c;
                        f = new Formula[][] {{
                            new Formula(sf.get(1), sf.get(0),
                                        new Formula(opIndConst, c))}};
                        if (type.equals("NA")) f[0][0] = f[0][0].negate();
                    }
                    else if (type.equals("A") || type.equals("NE")) {
                        Set<Integer> l = new TreeSet<Integer>();

                        for (Node i = parent; i != null; i = i.parent)
                            i.formula.allTerminals(opIndConst, l);
                        moreTerminals(l);
                        // With no constant on the path or below it, constant 0 is used, so a
                        // universal formula still gets one instance.
                        if (l.isEmpty()) l.add(0);
                        // One branch with one instance per constant in l; with {0, 1, 3} that
                        // gives three formulas on the same branch.
                        List<Integer> cs = new ArrayList<Integer>(l);
                        f = new Formula[1][l.size()];
                        for (int i = 0; i != l.size(); ++i) {
                            f[0][i] =
                                new Formula(sf.get(1), sf.get(0),
                                            new Formula(opIndConst, cs.get(i)));
                            if (type.equals("NE")) f[0][i] = f[0][i].negate();
                        }
                    }
                }
                else if (sf.subformulas.length == 2) {
                    // For binary formulas the rule name picks the branches. For example, 'NK' on
                    // ¬(φ∧ψ) gives two branches, ¬φ and ¬ψ.
                    if (type.equals("K") || type.equals("NS")) {
                        f = new Formula[][] {{ sf.get(0), sf.get(1) }};
                    }
                    else if (type.equals("NK") || type.equals("S")) {
                        f = new Formula[][] {{ sf.get(0).negate() }, { sf.get(1).negate() }};
                    }
                    else if (type.equals("D") || type.equals("NW")) {
                        f = new Formula[][] {{ sf.get(0) }, { sf.get(1) }};
                    }
                    else if (type.equals("ND") || type.equals("W")) {
                        f = new Formula[][] {{ sf.get(0).negate(), sf.get(1).negate() }};
                    }
                    else if (type.equals("I")) {
                        f = new Formula[][] {{ sf.get(0).negate() }, { sf.get(1) }};
                    }
                    else if (type.equals("NI")) {
                        f = new Formula[][] {{ sf.get(0), sf.get(1).negate() }};
                    }
                    else if (type.equals("C")) {
                        f = new Formula[][] {{ sf.get(0) }, { sf.get(1).negate() }};
                    }
                    else if (type.equals("NC")) {
                        f = new Formula[][] {{ sf.get(0).negate(), sf.get(1) }};
                    }
                    else if (type.equals("B") || type.equals("NX")) {
                        f = new Formula[][] {{ sf.get(0),        sf.get(1) },
                                             { sf.get(0).negate(), sf.get(1).negate() }};
                    }
                    else if (type.equals("X") || type.equals("NB")) {
                        f = new Formula[][] {{ sf.get(0),        sf.get(1).negate() },
                                             { sf.get(0).negate(), sf.get(1) }};
                    }
                    else if (type.equals("NQ")) {
                        f = new Formula[][] {{
                            new Formula(
                                sf.op == opFORALL ? opEXISTS : opFORALL, -1,
                                new Formula[] {sf.get(0), sf.get(1).negate()})}};
                    }
                }
                // On success the node records the step and rule, and the new nodes are tagged with
                // step n.
                if (f != null) {
                    extend(f, n);
                    step = n;
                    rule = type;
                }
                return f != null;
            }

            /**
             * Collects constants from this node and its subtree.
             */
            public void moreTerminals(Set<Integer> l) {
                formula.allTerminals(opIndConst, l);
                for (Node c : children) c.moreTerminals(l);
            }

            /**
             * Reverts step: clears the rule and closure of the node handled at that step, lowering
             * the count on the node it closed, and removes children made at that step together
             * with their subtrees.
             */
            public void undo(int step) {
                if (this.step == step) {
                    rule = "";
                    if (closed != null) --closed.closing;
                    closed = null;
                    this.step = 0;
                }
                // Removes from the end so that the indices stay valid.
                for (int i = children.size(); i > 0; --i)
                    if (children.get(i - 1).made == step) children.remove(i - 1);
                for (Node c : children) c.undo(step);
            }

            /**
             * True when n is a strict ancestor.
             */
            public boolean findUpwards(Node n) {
                for (Node p = parent; p != null; p = p.parent) if (p == n) return true;
                return false;
            }

            /**
             * A node is closed when an ancestor is closed, or when it is closed itself or all its
             * children are. A leaf without a closure is open.
             */
            public boolean isClosed() {
                return parentCloses() || subtreeCloses();
            }

            /**
             * Checks strict ancestors only.
             */
            private boolean parentCloses() {
                for (Node p = parent; p != null; p = p.parent)
                    if (p.closed != null) return true;
                return false;
            }

            /**
             * Closed when this node is closed, or when it has children and all of them are closed.
             */
            private boolean subtreeCloses() {
                if (closed != null) return true;
                for (Node c : children) if (!c.isClosed()) return false;
                return !children.isEmpty();
            }

            /**
             * Collects wrong steps: a closure whose partner is not the negation of this literal or
             * is not an ancestor, and an expansion whose rule differs from tableauType. At
             * difficulty 2 and above these are accepted during play and reported only on Done.
             */
            public void incorrect(IntList l) {
                if (step > 0 &&
                    (formula.isLiteral() &&
                     (  !invert(formula).equals(closed.formula)
                      || !findUpwards(closed))
                     || (!formula.isLiteral() &&
                         !rule.equals(tableauType(formula))))) l.append(step);
                for (Node n : children) n.incorrect(l);
            }

            /**
             * Returns the first node, depth first, that still needs work on an open branch: a
             * compound formula not yet expanded, or a literal contradicted by an ancestor but not
             * closed.
             */
            public Node unfinished() {
                if (isClosed()) return null;
                // A literal needs work only when some ancestor contradicts it.
                if (formula.isLiteral()) {
                    for (Node p = parent; p != null; p = p.parent)
                        if (invert(p.formula).equals(formula)) return this;
                } else {
                    if (step == 0) return this;
                }
                for (Node c : children) {
                    Node n = c.unfinished();
                    if (n != null) return n;
                }
                return null;
            }
        }

        /**
         * The state to return to on leaving.
         */
        State old;
        Node root;
        Node curNode;
        /**
         * The number of the last step taken, 0 when none.
         */
        int step = 0;
        int difficulty;
        String id;
        String lesson;
        Button buttonDone = new Button("Fertig",27.5f, 15, 4.5f, 2);
        Button buttonUndo = new Button("⌫",    25,   15, 2,   2);

        /**
         * The first formula is the root and the others follow it on one branch. ProblemTruthTree
         * passes the negation of what is to be shown, so closing each branch proves it.
         */
        TruthTree(State old, boolean propositional, Formula[] formulas,
                  int difficulty, String id, String lesson) {
            this.old = old;
            root = new Node(formulas[0], null);
            Formula[][] f = { new Formula[formulas.length - 1] };
            for (int i = 1; i != formulas.length; ++i)
                f[0][i - 1] = formulas[i];
            // The initial chain is tagged with step 0, so undo does not remove it.
            root.extend(f, 0);
            this.difficulty = difficulty;
            this.id = id;
            this.lesson = lesson;
            buttons.add(buttonDone);
            buttons.add(buttonUndo);
            buttons.add(new Button("K",  2.5f, 15, 2, 2));
            buttons.add(new Button("D",  7.5f, 15, 2, 2));
            buttons.add(new Button("I",  12.5f,15, 2, 2));
            buttons.add(new Button("NK", 5,   15, 2, 2));
            buttons.add(new Button("ND", 10,  15, 2, 2));
            buttons.add(new Button("NI", 15,  15, 2, 2));
            buttons.add(new Button("DN", 0,   15, 2, 2));
            buttons.add(new Button("B",  17.5f,15, 2, 2));
            buttons.add(new Button("NB", 20,  15, 2, 2));
            if (!propositional) {
                buttons.add(new Button("A",  0,  12.5f, 2, 2));
                buttons.add(new Button("E",  5,  12.5f, 2, 2));
                buttons.add(new Button("NA", 2.5f,12.5f, 2, 2));
                buttons.add(new Button("NE", 7.5f,12.5f, 2, 2));
            }
            setCurNode(null);
        }

        /**
         * Children are drawn one unit lower. A closed node also tints the cell of its partner, d
         * rows up. A leaf on a branch that passed a closed node gets a cross below it.
         */
        public void paint(Node n, float y, boolean open) {
            noStroke();
            if (n == curNode) fill(RED);
            else if (n.closed != null) fill(BLUE);
            else fill(GRAY);
            rect(n.x + 0.04f, y + 0.04f, n.w - 0.08f, 0.92f);
            // d counts the rows from this node up to the node it closed.
            if (n.closed != null) {
                int d = 0;
                open = false;
                for (Node c = n; c != n.closed; c = c.parent) ++d;
                fill(BLUE);
                rect(n.x + 0.04f, y - d + 0.04f, n.w - 0.08f, 0.92f);
            }
            // Once a closed node is passed, open stays false for the whole subtree below it.
            for (Node c : n.children) paint(c, y + 1, open);
            // step number and rule name are shown as superscripts
            String tl1 = n.step > 0 ? ("" + n.step) : "";
            String tl = "";
            for (int i = 0; i != tl1.length(); ++i)
                tl += superscriptDigit.charAt(tl1.charAt(i) - '0');
            String s   = formatFormula(n.formula);
            String tr  = "";
            for (int i = 0; i != n.rule.length(); ++i)
                tr += superscriptLatin.charAt(n.rule.charAt(i) - 'A');

            fill(BLACK);
            // When step, formula and rule fit in the cell they are drawn there. Otherwise the
            // selected node shows its full text at the bottom right and other nodes show '!'.
            if (myTextWidth(tl + "  " + s + "  " + tr) < n.w - 0.16) {
                textAlign(LEFT);
                myText(tl, n.x + 0.08f, y);
                textAlign(CENTER);
                myText(s, n.x + 0.5f * n.w, y);
                textAlign(RIGHT);
                myText(tr, n.x + n.w - 0.08f, y);
            } else if (n == curNode) {
                textAlign(CENTER);
                myText("*", n.x + 0.5f * n.w, y);
                textAlign(RIGHT);
                myText("*:  " + tl + " " + s + "  " + tr, 32, 13.5f);
            } else {
                textAlign(CENTER);
                myText("!", n.x + 0.5f * n.w, y);
            }
            // A leaf below a closed node gets the cross.
            if (n.children.isEmpty() && !open) {
                textAlign(CENTER);
                myText("✗", n.x + 0.5f * n.w, y + 1);
            }
        }

        public void paint() {
            fill(BLACK);
            textAlign(CENTER);
            paint(root, 0, true);
            super.paint();
        }

        /**
         * y is relative to n's row, so each level down subtracts 1.
         */
        public Node inside(Node n, float x, float y) {
            if (n.x <= x && x < n.x + n.w && 0 <= y && y < 1) return n;
            for (Node c : n.children) {
                Node r = inside(c, x, y - 1);
                if (r != null) return r;
            }
            return null;
        }

        /**
         * At difficulty 0 only the rule button matching the selected formula is enabled. Buttons 0
         * and 1, Done and Undo, are skipped.
         */
        public void setCurNode(Node n) {
            curNode = n;
            if (difficulty == 0) {
                for (int i = 2; i != buttons.size(); ++i)
                    buttons.get(i).enabled =
                        curNode != null
                        && buttons.get(i).label.equals(tableauType(curNode.formula));
            }
        }

        /**
         * Buttons act on the selected node; a click on a node selects it or closes the selected
         * literal against it.
         */
        public State click(float x, float y) {
            Button curButton = find(x, y);
            if (curButton != null) {
                if (curButton == buttonDone) {
                    // Wrong steps are reported first; then a node that still needs work is
                    // selected and reported; otherwise the task is solved.
                    IntList l = new IntList();
                    root.incorrect(l);
                    if (l.size() == 0) {
                        setCurNode(root.unfinished());
                        if (curNode != null) {
                            soundDing.play();
                            return new Message(
                                this, "Unvollständig",
                                "Die markierte Formel muss ausgewertet werden.",
                                new String[] {"zur Aufgabe", "zum Menü"});
                        } else {
                            if (!id.equals("")) config.setSolved(id);
                            soundWin.play();
                            return new Message(this, "Alles richtig", lesson,
                                               new String[] {"zur Aufgabe", "zum Menü"});
                        }
                    } else {
                        soundDing.play();
                        setCurNode(null);
                        return new Message(
                            this, "Inkorrekt",
                            "Schritt " + l.get(0) + " inkorrekt!",
                            new String[] {"zur Aufgabe", "zum Menü"});
                    }
                } else if (curButton == buttonUndo) {
                    // Undo with no step taken rings.
                    if (step == 0) {
                        soundDing.play();
                        return this;
                    }
                    // Undoes the current step, then counts one down.
                    root.undo(step--);
                    setCurNode(null);
                    buttonUndo.enabled = step > 0;
                } else if (curNode != null) {
                    // A node takes one step only. A node below a closure, or below difficulty 2 a
                    // wrong rule name, is refused.
                    if (curNode.step > 0 || curNode.parentCloses()
                        || (difficulty < 2
                            && !curButton.label.equals(tableauType(curNode.formula)))) {
                        soundDing.play();
                        return this;
                    }
                    // The step counter advances only when the rule applied.
                    if (curNode.execute(step + 1, curButton.label))
                        ++step;
                    else
                        soundDing.play();
                    setCurNode(null);
                    buttonUndo.enabled = step > 0;
                }
            } else {
                Node n = inside(root, x, y);
                // clicking a contradicting literal above the selected one closes the branch
                if (   n != null
                    && curNode != null && curNode.step == 0
                    && n.formula.isLiteral() && curNode.formula.isLiteral()
                    && curNode.findUpwards(n) && (   difficulty >= 2
                                                  || invert(n.formula).equals(curNode.formula))
                    ) {
                    // A closure is a step of its own, so undo can reopen it. At difficulty 2 and
                    // above the pair is not checked here but by incorrect() on Done.
                    curNode.step = ++step;
                    curNode.closed = n;
                    ++n.closing;
                    buttonUndo.enabled = step > 0;
                    setCurNode(null);
                } else {
                    setCurNode(n);
                }
            }
            redraw();
            return this;
        }

        /**
         * Option 1 returns to the menu; other options keep the tableau open.
         */
        public State feedback(int b) { return b == 1 ? old : this; }
    }

    /**
     * One tableau problem for a fixed formula.
     */
    class ProblemTruthTree extends Problem {
        boolean propositional;
        Formula f;
        int difficulty;
        String lesson;

        ProblemTruthTree(String id, String[] depends, String label, String[] infos,
                         boolean propositional, Formula f, int difficulty, String lesson) {
            super(id, depends, label, infos);
            this.propositional = propositional;
            this.f = f;
            this.difficulty = difficulty;
            this.lesson = lesson;
            // Without info text, the description is the formula.
            if (this.infos.length == 0) this.infos = new String[] {formatFormula(f)};
        }

        public State run(State old) {
            return new TruthTree(old, propositional, new Formula[] {f}, difficulty, id, lesson);
        }
    }

    /**
     * Random formula for a tableau: difficulty 1 or 2, operators and letters or constants.
     */
    class ProblemTruthTreeRandom extends Problem {
        Range[] ranges;
        boolean propositional;

        ProblemTruthTreeRandom(boolean propositional) {
            super("", new String[] {propositional ? "truth_tree_expand" : "truth_tree_tut_quant"},
                  "Z", new String[] {"zufällige Formel mit Tableau lösen"});
            ranges = new Range[] {new Range("Schwierigkeit",  1, 2, 2),
                                  new Range("Operatoren",     1, 12, 6),
                                  new Range(propositional ? "Satzbuchstaben" : "Individuenkonst.",
                                            1, 5, 3),
            };
            this.propositional = propositional;
        }

        public State run(State old) {
            return new ParamSelect(old, ranges) {
                public State click(float x, float y) {
                    State s = super.click(x, y);
                    // Anything other than Done is handled by the steppers.
                    if (s != old) return s;
                    Formula f;
                    do {
                        f = make(propositional, false, ranges[2].value,
                                 max(ranges[2].value - 1, ranges[1].value));
                    } while (!f.allTerminals(opIdentity).isEmpty());
                    return new TruthTree(old, propositional, new Formula[] {f}, ranges[0].value, "", "");
                }
             };
        }
    }

    /**
     * Lets the player build a formula and then opens its tableau.
     */
    class FormulaEditorTruthTree extends FormulaEditor {
        FormulaEditorTruthTree(State old, boolean propositional) {
            super(old, propositional, false, false);
        }

        public State click(float x, float y) {
            State s = super.click(x, y);
            // The built formula opens at difficulty 2, where steps are checked only on Done.
            if (s == old && get() != null) {
                return new TruthTree(old, propositional,
                                     new Formula[] {get()}, 2, "", "");
            }
            return s;
        }
    }

    /**
     * Keeps one editor across visits, as the other select problems do.
     */
    class ProblemTruthTreeSelect extends Problem {
        FormulaEditorTruthTree fe;

        ProblemTruthTreeSelect(boolean propositional) {
            super("", new String[] {propositional? "truth_tree_expand" : "truth_tree_tut_quant"},
                  "W", new String[] {"Formel für Tableau wählen"});
            fe = new FormulaEditorTruthTree(null, propositional);
        }

        public State run(State old) {
            fe.old = old;
            return fe;
        }
    }
	
	/**
	 * Rows of the propositional tableau planet.
	 */
	public Problem[][] makeProblemsTruthTreePropositional() {
		JSONArray pi = loadJSONArray("problems_propositional_implications.json");
		JSONArray pe = loadJSONArray("problems_propositional_equivalences.json");
		
		// Two fixed rows plus one per JSON group of implications and of equivalences.
		Problem[][] r = new Problem[pi.size() + pe.size() + 2][];
		int n = 0; // next index to store in r
		
		// Intro
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_intro", new String[]{ "lang_propositional_formula_types" }, "Intro", toArray(translations.getJSONArray("truth_tree_intro")), true, new Formula("--&p0vp1p2"), 0, ""),
			new ProblemTruthTree("truth_tree_close", new String[]{ "truth_tree_intro" }, "Schließen", toArray(translations.getJSONArray("truth_tree_close")), true, new Formula("vp1&p0-p0"), 0, ""),
			new ProblemTruthTree("truth_tree_expand", new String[]{ "truth_tree_close" }, "Expandieren", toArray(translations.getJSONArray("truth_tree_expand")), true, new Formula("&vp0vp1p2&p2-p2"), 0, ""),
			new ProblemInfo("truth_tree_prop", new String[]{ "truth_tree_expand", "log_prop" }, "Erfüllbarkeit", toArray(translations.getJSONArray("truth_tree_prop")))
		};
		
		// Intro – Operators
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_intro_nk", new String[]{ "truth_tree_intro" }, "NK", toArray(translations.getJSONArray("truth_tree_intro_nk")), true, new Formula("-&p0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_nd", new String[]{ "truth_tree_intro" }, "ND", toArray(translations.getJSONArray("truth_tree_intro_nd")), true, new Formula("-vp0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_i",  new String[]{ "truth_tree_intro" }, "I",  toArray(translations.getJSONArray("truth_tree_intro_i")),  true, new Formula(">p0p1"),     0, ""),
			new ProblemTruthTree("truth_tree_intro_ni", new String[]{ "truth_tree_intro" }, "NI", toArray(translations.getJSONArray("truth_tree_intro_ni")), true, new Formula("->p0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_b",  new String[]{ "truth_tree_intro" }, "B",  toArray(translations.getJSONArray("truth_tree_intro_b")),  true, new Formula("#p0p1"),     0, ""),
			new ProblemTruthTree("truth_tree_intro_nb", new String[]{ "truth_tree_intro" }, "NB", toArray(translations.getJSONArray("truth_tree_intro_nb")), true, new Formula("-#p0p1"),    0, ""),
			new ProblemTruthTreeRandom(true),
			new ProblemTruthTreeSelect(true)
		};
		
		// Implications
		
		for (int i = 0; i != pi.size(); i++) {
			JSONArray s = pi.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_propositional_implication_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_propositional_implication_" + depends[k]; // translate "a" to "truth_tree_propositional_implication_a"
				
				String[] premises = toArray(o.getJSONArray("premises"));
				String target = o.getString("target");
				Formula f;
				if (premises.length != 0) { // premises[0] & premises[1] & ... & premises[n] > target
					f = new Formula(premises[0]);
					for (int k = 1; k != premises.length; k++)
						f = new Formula(opAND, -1, new Formula[] { f, new Formula(premises[k]) });
					f = new Formula(opIFTHEN, -1, new Formula[] { f, new Formula(target) });
				} else // explicitly no premises, just the target formula
					f = new Formula(target);
				// The tableau starts from the negated implication, which closes on every branch
				// exactly when the implication is valid.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_prop", depends), "" + (char)('A'+i) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, true, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		// Equivalences
		
		for (int i = 0; i != pe.size(); i++) {
			JSONArray s = pe.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_propositional_equivalence_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_propositional_equivalence_" + depends[k]; // translate "a" to "truth_tree_propositional_equivalence_a"
				
				String[] formulas = toArray(o.getJSONArray("formulas"));
				// As with implications, the tableau starts from the negated biconditional.
				Formula f = new Formula(opIFF, -1, new Formula[] { new Formula(formulas[0]), new Formula(formulas[1]) }); // formulas[0] # formulas[1]
				// The letter counts from n-2, past the two fixed groups, so it goes on from the
				// implication groups: with three implication groups the first equivalence group is
				// labelled D.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_prop", depends), "" + (char)('A'+n-2) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, true, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		return r;
	}
	
	/**
	 * Rows of the predicate tableau planet.
	 */
	public Problem[][] makeProblemsTruthTreePredicate() {
		JSONArray pi = loadJSONArray("problems_predicate_implications.json");
		JSONArray pe = loadJSONArray("problems_predicate_equivalences.json");
		
		Problem[][] r = new Problem[pi.size() + pe.size() + 2][];
		int n = 0; // next index to store in r
		
		// Quantoren
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_tut_quant", new String[]{ "lang_predicate_formula_types", "truth_tree_intro" }, "Q", new String[]{ "Regeln für Quantoren" }, false, new Formula("-Ax0Ex1R0x0x1"), 0, "")
		};
		
		// Random
		
		r[n++] = new Problem[] {
			new ProblemTruthTreeRandom(false),
			new ProblemTruthTreeSelect(false)
		};
		
		// Implications
		
		for (int i = 0; i != pi.size(); i++) {
			JSONArray s = pi.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_predicate_implication_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_predicate_implication_" + depends[k]; // translate "a" to "truth_tree_predicate_implication_a"
				
				String[] premises = toArray(o.getJSONArray("premises"));
				String target = o.getString("target");
				Formula f;
				if (premises.length != 0) { // premises[0] & premises[1] & ... & premises[n] > target
					f = new Formula(premises[0]);
					for (int k = 1; k != premises.length; k++)
						f = new Formula(opAND, -1, new Formula[] { f, new Formula(premises[k]) });
					f = new Formula(opIFTHEN, -1, new Formula[] { f, new Formula(target) });
				} else // explicitly no premises, just the target formula
					f = new Formula(target);
				// Labels count from i here, since the first JSON group is the third row.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_tut_quant", depends), "" + (char)('A'+i) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, false, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		// Equivalences
		
		for (int i = 0; i != pe.size(); i++) {
			JSONArray s = pe.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_predicate_equivalence_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_predicate_equivalence_" + depends[k]; // translate "a" to "truth_tree_predicate_equivalence_a"
				
				String[] formulas = toArray(o.getJSONArray("formulas"));
				Formula f = new Formula(opIFF, -1, new Formula[] { new Formula(formulas[0]), new Formula(formulas[1]) }); // formulas[0] # formulas[1]
				// As in the propositional set, the letter counts from n-2; with two implication
				// groups the first equivalence group gets C.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_tut_quant", depends), "" + (char)('A'+n-2) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, false, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		return r;
	}

	// Processing
	
	public static void main(String[] passedArgs) {
		// Processing's launcher takes the sketch class name as its first argument, with any extra
		// arguments after it.
		String[] appletArgs = new String[] { "gameoflogic" };
		if (passedArgs != null)
		  PApplet.main(concat(appletArgs, passedArgs));
		else
		  PApplet.main(appletArgs);
	}
}

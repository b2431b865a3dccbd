import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {
  /**
   * Must stay above the Operator constants, because static fields initialise in source order and
   * each Operator constructor writes into this map.
   */
  static Map<Character, Operator> operatorLookup = new HashMap<Character, Operator>(); 
  
  static final class Operator {
    char transition;
    
    Operator(char transition) {
      this.transition = transition;
      // Each operator registers itself under its character, so two operators sharing a character
      // would leave only the later one reachable.
      operatorLookup.put(transition, this);
    }          
  }
  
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
  
  static HashMap<Operator, String> signatures = new HashMap<Operator, String>();
  
  HashMap<Operator, String> guides;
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
     * Orders by first, then by second. The result is a plain difference, so only its sign is
     * meaningful.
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
  final float realHeightX = 56;                     // height of 'x' (usually realAscent without serifs)
  
  final float strokeWeightV = 0.08485714f;    // for the main stroke
  final float strokeWeightH = 0.07114285f;    // for open strokes with low ink density
  
  // colors
  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int GRAY = color(231);
  final int WHITE = color(255);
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
  SoundFile soundDing;
  SoundFile soundKey;
  SoundFile soundAchieve;
  SoundFile soundFail;
  
  // current state
  State state;

  // run automatically when processing starts
  public void settings() {
    size(854, 480);
  }
  
  // run automatically when processing starts
  public void setup() {
    surface.setResizable(true);
    surface.setIcon(loadImage("icon.png"));
    surface.setTitle("A Game of Logic");
    
    frameRate(60);  
    
    declareOperators();
    
    nFont = createFont("DejaVuSans.ttf", fontSize, true);
    eFont = createFont("DejaVuSans-Bold.ttf", fontSize, true);
    
    soundAchieve = new SoundFile(this, "322929__soundmaker__success-04.wav");
    soundDing = new SoundFile(this, "322931__soundmaker__incorrect-01.wav");
    soundKey = new SoundFile(this, "322898__soundmaker__ui-02.wav");
    soundWin = new SoundFile(this, "320775__soundmaker__win-02.wav");
    soundFail = new SoundFile(this, "342756__soundmaker__failure-01.wav");
    
    config = new Config();    
    guides = initGuides();
    
    translations = loadJSONObject("strings_de.json");
    state = new Title();
  }
  
  // draw a rounded rectangle
  public void myRect(float x, float y, float w, float h) {
    rect(x, y, w, h, h*0.2f);
  }
  
  // determines the width of a string at the base font size (using capital letters)
  public float myTextWidth(String t) {
    // Converts pixel width into units of character height. For example, 112 px at realHeightX 56
    // gives 2.
    return textWidth(t) / realHeightX;
  }
  
  // draws a string using the baseline instead of top
  // and thus switching the coordinate system from px to character height
  public void myText(String t, float x, float y) {
    pushMatrix();
    scale(1f / realHeightX);
    // Coordinates come in character-height units and are scaled back to pixels. realAscent is
    // added so that y marks the top of the capital letters. For example, y = 1 draws the baseline
    // at 56 + 43 = 99 px before scaling.
    text(t, x * realHeightX, y * realHeightX + realAscent);
    popMatrix();
  }
  
  
  // converts text notation to unicode
  public String filterFormula(String s) {
    String r = "";
    int i = 0;
    boolean inFormula = false;
    while(i != s.length()) {
      // Each '$' toggles formula mode. An unmatched '$' leaves the rest of the string in formula
      // mode, and the '$' itself is never output.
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
        // Characters that are not operators are copied through unchanged.
        if(op == null) {
          r += c;  
          continue;
        }
        
        int number = 0;
        String signature = signatures.get(op);
        // Trailing digits are consumed as an index only when the operator's signature has '#' at
        // position 1. For example, "a12" yields formatMark(opIndConst, 12). With no digits the
        // index stays 0.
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
    txt = filterFormula(txt);
    
      
    // Formulas are converted before splitting, so tags and line breaks are found in the converted
    // text.
    String[] lines = txt.split("\n");
    for(String l : lines) {
      // Colour and font reset at every source line, so a <<red>> or <<emph>> lasts only until the
      // next newline.
      fill(BLACK);
      textFont(nFont);
      
      String[] words = l.split(" ");
      float x = 0;
      for(String w : words) {
        // A tag is recognised only as a whole space-separated word. Something like "<<red>>word"
        // is printed literally.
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
          // A wrap happens only when the line already holds a word, so a word wider than max still
          // gets drawn, on its own line.
          if(x != 0 && x + d > max) {
            x = 0;
            ++y;
          }
  
          myText(w, x, y);
          x += d + myTextWidth(" ");
        }
      }
      ++y;
    }
  }
  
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
      // Bounds are half-open, so adjacent buttons never both match. Disabled buttons never match
      // at all.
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
    
    public Button find(float x, float y) {
      // The first button in list order wins where buttons overlap.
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
    State old;
    String title;
    String info;
    
    Info(State old, String title, String info) {
      this.old = old;
      this.title = title;
      this.info = info;
      
      // An empty info string is replaced by ten generated formulas, one per line.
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
      
      // Doubles the title size. The wrap width 16 therefore still spans 32 logical units, and
      // scale(0.5f) undoes the doubling for the body text.
      scale(2);
      textWriter("<<emph>> " + title, 16, 0);
      scale(0.5f);
      textWriter(info, 32, 3);

      super.paint();
    }
    
    public State click(float x, float y) {
      // Only the Next button added in the constructor leaves this screen.
      if(buttons.get(0).inside(x, y))
        return old;
      else
        return this;
    }
  }
  
  // popup window showing a message with several buttons
  class Message extends State {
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
      
      // Buttons are spaced by w and drawn 0.5 narrower, so the row spans exactly maxX. For two
      // options, w = 12.25 and the buttons end at 16.25 + 11.75 = 28 = 4 + 24.
      float x = 4, y = 2, w = (maxX + 0.5f) / options.length;
      for(int i = 0; i != options.length; ++i)
        buttons.add(new Button(options[i], x + i * w, y + maxY - 2, w - 0.5f, 2));
    }

    public void paint() {
      // The previous screen is drawn first and then washed out with translucent white behind the
      // panel.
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
      for(int i = 0; i != buttons.size(); ++i)
        if(buttons.get(i).inside(x, y))
          return old.feedback(i);
      
      return this;
    }
  }
  
  // get list of strings from translation files
  public Map<String, String[]> getStrings(String t) {
    Map<String, String[]> m = new HashMap<String, String[]>();
    JSONArray a = translations.getJSONArray(t);
    for(int i = 0; i != a.size(); ++i) {
      // Each inner array holds the key first, then its values. It needs at least one element, or
      // the value array size becomes negative. A repeated key keeps its last entry.
      JSONArray aa = a.getJSONArray(i);
      String[] x = new String[aa.size() - 1];
      for(int j = 0; j != x.length; ++j)
        x[j] = aa.getString(j+1);
      
      m.put(aa.getString(0), x);
    }
    return m;
  }
  
  boolean dirty = true;
  int old_width = 0;
  int old_height = 0;
  
  static final char markCheck = '\u2713';
  static final char markBallow = '\u2717';
  static final String superscriptDigit = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
  static final String superscriptLatin = "\u1d2c\u1d2eC\u1d30\u1d31F\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3eQ\u1d3fS\u1d40\u1d41V\u1d42XYZ";
  static Map<Operator, String[]> markConfigKeys;
  
  // schedules a redraw
  public void redraw() {
    // Forces draw() to repaint even when the window size has not changed.
    dirty = true;
    super.redraw();
  }
  
  // automatically called on a redraw  
  public void draw() {
    // Repaints only when marked dirty or resized. dirty starts true so the first frame is drawn.
    if(!dirty && old_width == width && old_height == height)
      return;
    
    // workaround since there is no "on resize event" in processing
    dirty = false;
    old_width = width;
    old_height = height;

    background(WHITE);

    // The logical canvas is 32 units wide, and its point (16, 8.5) is placed at the window centre.
    // The mouse handlers invert this same transform, so any change has to be made in all of them.
    float zoom = min(width / 32, height / 19.285715f);
    pushMatrix();      
    translate(width / 2, height / 2);
    scale(zoom);      
    translate(-16f, -8.5f);
    state.paint();
    popMatrix();
  }
  
  // run when the state is changed
  public void restate(State s) {
    // A null state means quit. state then becomes null, which is why the input handlers check for
    // null.
    if(s == null)
      exit();
    
    if(s != state) {
      state = s;
      redraw();
    }
  }

  // handle dragging with mouse button on a state with logical coordinates
  public void mouseDragged() {
    float zoom = min(width / 32, height / 19.285715f);    
    if(state != null)
      state.drag((mouseX - 0.5f * width)/zoom + 16f, (mouseY - 0.5f * height)/zoom + 8.5f);
  }
  
  // handle clicking with mouse button on a state with logical coordinates
  public void mouseClicked() {
    float zoom = min(width / 32, height / 19.285715f);
    if(state != null)    
      restate(state.click((mouseX - 0.5f * width)/zoom + 16f, (mouseY - 0.5f * height)/zoom + 8.5f));
  }
      
  // handle keyboard on program level, disabling default logic
  public void keyPressed() {
    // Clearing Escape stops Processing from closing the sketch on its own. Quitting is left to the
    // states.
    if(key == 27)
      key = 0;
  }
  
  // handle keyboard on state level
  public void keyTyped() {
    if(state != null)
      restate(state.key(key));
  } 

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
      String t = "A G\u1d00\u1d0d\u1d07 \u1d0f\ua730 L\u1d0f\u0262\u026a\u1d04";
      // Scales the title so its width fills the 32-unit canvas regardless of the string.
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
    
    public State key(char code) {
      if(code == 27)
        return null;
      else            
        return this;
    }
  }
  
  // values hold the config key and the default mark
  public static Map<Operator, String[]> makeMarkConfigKeys() { 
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
  
  class Config {
    private final String configPath = ".gameoflogic";
    private JSONObject config; // saved settings and progress
    private Map<Operator, String> marks; // which mark to use for a particular type of node
    private boolean changed = false;
    private Set<String> solved = new HashSet<String>();
    private Map<Operator, String> lookupUse;

    
    // load config file or initialize default config  
    Config() {
      try {
        // A missing or unreadable file falls back to an empty config with every default.
        config = loadJSONObject(configPath);
      }
      catch(Exception e) {
        config = new JSONObject();
      }
      
      // Has to be filled before getUse is called below.
      lookupUse = new HashMap<Operator, String>();
      lookupUse.put(opNAND, "useNAND");
      lookupUse.put(opNOR, "useNOR");
      lookupUse.put(opIF, "useIF");
      lookupUse.put(opXOR, "useXOR");
      lookupUse.put(opSentence, "useSmallSentenceLetters");

      marks = new HashMap<Operator, String>();
      marks.put(opIOTA, "\u03b9");
      marks.put(opSentence, getUse(opSentence) ? "pqrst" : "ABCDE");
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
      
      // Marks read from the config override the built-in defaults for these operators.
      markConfigKeys = makeMarkConfigKeys();
      loadMarks();
      
      // Ensures the array exists, since setSolved appends to it directly.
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
      // An absent key counts as a change. Setting an equal value does not mark the config as
      // changed.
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
      // An absent setting reads as false.
      return config.getBoolean(lookupUse.get(op), false);
    }
    

    public void setUse(Operator op, boolean v) {
      String k = lookupUse.get(op);
      if(config.isNull(k) || config.getBoolean(k) != v) {
        config.setBoolean(k, v);
        changed = true;

        // Keeps the sentence letters consistent with the choice made in the constructor.
        if(op == opSentence)
          marks.put(opSentence, v ? "pqrst" : "ABCDE");
      }
    }    
 
    
    public boolean isSolved(String id) {
      return solved.contains(id);
    }
    
    
    // save it immediately on every change
    public void setSolved(String id) {
      // Repeated ids are ignored, so the saved list never holds duplicates.
      if(isSolved(id))
        return;
      
      solved.add(id);
      JSONArray s = config.getJSONArray("solved");
      s.setString(s.size(), id);
      // Writes the whole config, so any pending unsaved settings are written too, while the
      // changed flag stays set.
      saveJSONObject(config, configPath);
    }
    
    
    public void loadMarks() {
      for(Map.Entry<Operator, String[]> e : markConfigKeys.entrySet())
        marks.put(e.getKey(), get(e.getValue()[0], e.getValue()[1]));
    }
    
    
    public void saveMarks() {
      for(Map.Entry<Operator, String[]> e : markConfigKeys.entrySet())
        set(e.getValue()[0], get(e.getKey()));
    }    
    
    
    public void save() {
      // Writes to disk only when something was modified since the last save.
      if(!changed)
        return;
        
      saveJSONObject(config, configPath);
      changed = false;
    }    

  }
  
  // get number of available marks for an operator in current configuration
  public int numMarks(Operator op) {
    // Counts the characters of the mark string, e.g. "xyz" for individual variables gives 3.
    return config.get(op).length();
  }
}

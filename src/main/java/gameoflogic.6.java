import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {
  
  PFont nFont;
  
  /**
   * Ordered by first, then second. TreeSet membership tests use compareTo, not equals, and IntPair
   * does not override equals, so relation lookups work only because relations are stored in
   * TreeSets.
   */
  class IntPair implements Comparable<IntPair> {
    int first;
    int second;
    
    IntPair(int first, int second) {
      this.first = first;
      this.second = second;
    }
    
    @Override
    public int compareTo(IntPair o) {
      int x = first - o.first;
      return x == 0? second - o.second : x;
    }
  }
  
  final int BLACK = color(0);
  final int LTRED = color(255, 239, 239);
  final int LTBLUE = color(239, 239, 255);
  
  Config config;
  SoundFile soundWin;
  SoundFile soundDing;
  
  class State {
    List<Button> buttons;
    
    State() {
      buttons = new ArrayList<Button>();
    }
    
    public void paint() {
      for (Button b: buttons) b.paint();
    }
    
    public Button find(float x, float y) {
      for (Button b: buttons) if (b.inside(x, y)) return b;
      return null;
    }
    
    public void drag(float x, float y) {}
    
    /**
     * Each handler returns the state to show next; returning this keeps the current screen.
     */
    public State click(float x, float y) { return this; }
    
    public State key(char code) { return this; }
    
    public State feedback(int x) { return this; }
  }
  
  static final class Operator {
    char transition;
    
    Operator(char transition) {
      this.transition = transition;
      // Every Operator registers itself in operatorLookup under its transition character when it
      // is constructed.
      operatorLookup.put(transition, this);
    }
  }
  
  static final Operator opTrue = new Operator('T');
  static final Operator opFalse = new Operator('F');
  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar = new Operator('x');
  static final Operator opIdentity = new Operator('=');
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation = new Operator('R');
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
  
  HashMap<Operator, String> guides;
  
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
  
  class Interpretation {
    Set<Integer> truths; // NOTE: arbitrary index for Sentence Mark
    String[] universe;
    Map<Integer, Integer> individuals; // NOTE: index for universe
    Map<Integer, Set<Integer>> predicates; // NOTE: index for universe
    Map<Integer, Set<IntPair>> relations; // NOTE: index for universe
    
    private int value(Formula f, Map<Integer, Integer> variables) {
      // Throws if the mark has no mapping. Constants come from individuals, variables from the
      // current quantifier bindings.
      if (f.op == opIndConst && individuals.get(f.value) != null) return individuals.get(f.value);
      if (f.op == opIndVar && variables.get(f.value) != null) return variables.get(f.value);
      throw new RuntimeException("individual not found");
    }
    
    public boolean evaluate(Formula f) { return evaluate(f, new HashMap<Integer, Integer>()); }
    
    /**
     * Binary truth tables. IF is the converse of IFTHEN: it is false only when l is false and r is
     * true.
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
      // Reached for any operator without a binary table, including opTrue and opFalse.
      throw new RuntimeException("cannot evaluate");
    }
    
    private boolean evaluate(Formula f, Map<Integer, Integer> variables) {
      if (f.op == opPredicate)
        return predicates.get(f.value).contains(value(f.get(0), variables));
      else if (f.op == opRelation)
        return relations.get(f.value).contains(new IntPair(value(f.get(0), variables), value(f.get(1), variables)));
      else if (f.op == opIdentity)
        return value(f.get(0), variables) == value(f.get(1), variables);
      else if (f.op == opFORALL) {
        // This copies the bindings so the quantified variable does not leak to the caller. A
        // nested quantifier over the same index shadows the outer binding.
        Map<Integer, Integer> myVariables = new HashMap<Integer, Integer>(variables);
        // Over an empty universe FORALL is true and EXISTS (line 160) is false.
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
      // Every operator not handled above is treated as binary and goes to the table at line 132.
      return evaluate(f.op, evaluate(f.get(0), variables), evaluate(f.get(1), variables));
    }
  }
  
  public Interpretation randomInterpretation(int numSentences) {
    Interpretation r = new Interpretation();
    r.truths = new TreeSet<Integer>();
    int[] p = randomPermutation(numSentences);
    // The first numSentences / 2 entries of p become true. An odd count rounds down, so 5
    // sentences gives 2 true ones.
    for (int i = 0; i != numSentences / 2; i++)
      r.truths.add(p[i]);
    return r;
  }
  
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
    for (int i = 0; i != numPredicates; i++)
      r.predicates.get((int) random(r.predicates.size())).add((int) random(numElements));
    for (int i = 0; i != numMarks(opRelation); i++) r.relations.put(i, new TreeSet<IntPair>());
    for (int i = 0; i != numRelations; i++)
      r.relations.get((int) random(r.relations.size())).add(new IntPair((int) random(numElements), (int) random(numElements)));
      
    return r;
  }
  
  public char markTruthValue(boolean b) {
    // Only the first character of the configured word is used, so status entries compare as chars.
    return (b? config.get(opTrue) : config.get(opFalse)).charAt(0);
  }
  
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
      
      status = new char[formulas.size()];
      // '-' marks an unanswered row. check counts every entry that is neither truth mark as
      // missing.
      for (int i = 0; i != status.length; i++) status[i] = '-';
      curline = 0;
      buttons.add(buttonTrue);
      buttons.add(buttonFalse);
      buttons.add(buttonHint);
      buttons.add(buttonDone);
      
      // Difficulty levels: below 1 shows the guide text, from 2 the hint is disabled, from 3
      // answers are not checked on entry and rows can be picked freely, and below 4 subformulas
      // are highlighted.
      if (difficulty >= 2) buttonHint.enabled = false;
    }
    
    public void paint() {
      fill(BLACK);
      textFont(nFont);
      textAlign(CENTER);
      
      int line = 0;
      
      if (interp.truths != null) {
        for (int i = 0; i != numMarks(opSentence); i++) {
          // Highlights the sentence letters that occur in the current formula.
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
        // This reads universe[0], so the universe must have at least one element.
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
      
      // Records the screen row of the first formula. click uses it to map a y position to a
      // formula index, so it relies on the last paint.
      skip = line;
      for (int i = 0; i != status.length; i++) {
        if (i == curline) {
          fill(LTRED);
          myRect(0, line, 27, 1);
          fill(BLACK);
        }
        if (difficulty < 4 && curline < status.length)
          for (Formula sf: formulas.get(curline).subformulas)
            if (formulas.get(i).equals(sf)) {
              fill(LTBLUE);
              myRect(0, line, 27, 1);
              fill(BLACK);
            }
        myText(formatFormula(formulas.get(i), false) + ": " + status[i], 0, line++);
      }
      
      if (difficulty < 1 && curline < formulas.size()) {
        textWriter(guides.get(formulas.get(curline).op), 27, 15);
      }
      
      super.paint();
    }
    
    public void enter(boolean b) {
      // Below difficulty 3 a wrong answer only rings, and the cursor stays on the row.
      if (curline < status.length && (difficulty >= 3 || b == interp.evaluate(formulas.get(curline)))) {
        // curline may reach status.length, which means every row has been answered in order.
        status[curline++] = markTruthValue(b);
      } else {
        soundDing.play();
      }
    }
    
    public String check() {
      int missing = 0, error = 0;
      for (int i = 0; i != status.length; i++) {
        if (status[i] == config.get(opTrue).charAt(0) || status[i] == config.get(opFalse).charAt(0)) {
          if (status[i] != markTruthValue(interp.evaluate(formulas.get(i)))) ++error;
        }
        else ++missing;
      }
      
      // An empty string means everything is correct. Callers test for it with equals("").
      return missing == 0 && error == 0? "" : "Es gibt <<red>> <<emph>> " + error + " <<normal>> Fehler und <<blue>> <<emph>> " + missing + " <<normal>> fehlende Werte.";
    }
    
    public State click(float x, float y) {
      Button b = find(x, y);
      
      if (b == buttonDone) {
        String c = check();
        if (c.equals("")) {
          // An empty id marks an exercise whose completion is not recorded.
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
      // The hint enters the correct value for the current row and advances it.
      if (b == buttonHint && curline < status.length) enter(interp.evaluate(formulas.get(curline)));
      // clicking a formula row selects it
      if (difficulty >= 3 && 0 <= x && x < 27 && skip <= y && y < skip + formulas.size())
      {
        // Truncation picks the row, so with skip 6 a click at y 8.7 selects formula 2.
        curline = parseInt(y) - skip;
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
      // x is the chosen option of the message: 1 returns to the previous state, and 2 resets wrong
      // entries to '-' so they can be answered again.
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
      // The last formula is the one being judged, and its entry decides between model and
      // counter-model in check.
      myText("Was ist diese Interpretation für die Formel: '" + formatFormula(formulas.get(formulas.size() - 1)) + "'?", 0, 13.5f);
      
      super.paint();
    }
    
    public String check() {
      String c = super.check();
      if (!c.equals("")) return c;
      // Equal marks mean neither or both options are chosen.
      if (buttonModel.mark == buttonCounter.mark) return "Wähle entweder 'Modell' oder 'Gegenmodell' aus.";
      // This runs only after super.check passed, so the last status already equals the formula's
      // real value.
      if (markTruthValue(buttonModel.mark) != status[status.length - 1]) return "Die Interpretation ist ein " + (buttonModel.mark? "Modell" : "Gegenmodell");
      return "";
    }
    
    public State click(float x, float y) {
      // The two choices are exclusive. The click is consumed here and never reaches the truth
      // buttons.
      if (buttonModel.inside(x, y)) { buttonCounter.mark = false; buttonModel.mark = true; }
      else if (buttonCounter.inside(x, y)) { buttonModel.mark = false; buttonCounter.mark = true; }
      else return super.click(x, y);
      redraw();
      return this;
    }
  }
  
}

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {

  // fonts and sounds
  
  PFont nFont;
  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int WHITE = color(255);
  
  SoundFile soundDing;
  
  // named states
  
  class State {
    
    List<Button> buttons = new ArrayList<Button>();
    
    public void paint() {
      for(Button b: buttons)
        b.paint();
    }
    
    // Button under point (x,y)
    public Button find(float x, float y) {
      // Buttons are checked in list order, so the earlier of two overlapping buttons wins. Returns
      // null if none contains the point.
      for(Button b: buttons)
        if(b.inside(x, y))
          return b;
      return null;
    }
    
    public void drag(float x, float y) {}
    /**
     * Returning this keeps the current state. Subclasses return another state to switch.
     */
    public State click(float x, float y) { return this; }
    public State key(char code) { return this; }
    public State feedback(int i) { return this; }
  
  }
  
  // Formula syntax
  
  // each operator registers itself under its character
  static final class Operator {
    char transition;
    Operator(char transition_) {
      transition = transition_;
      // Registration happens at construction, so the operator constants below can be found by
      // character only because each one is built once. The lookup must already exist when these
      // static fields are initialized.
      operatorLookup.put(transition, this);
    }
  }
    
  // individual constants and variables
  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar = new Operator('x');
  
  //operators
  static final Operator opNOT = new Operator('-');
  static final Operator opAND = new Operator('&');
  static final Operator opOR = new Operator('v');
  
  static final Operator opIFTHEN = new Operator('>');
  static final Operator opIFF = new Operator('#');
  
  static final Operator opFORALL = new Operator('A');
  static final Operator opEXISTS = new Operator('E');

  
  // Button for formulas
  
  class FormulaBox extends Button {
  
    Formula f;
    boolean deletable;
  
    FormulaBox(Formula f_, boolean brackets, boolean deletable_, float x_, int y_) {
      // Row index becomes vertical position: row 0 sits at 15 and each row is 2.5 higher, so row 2
      // gives 10. The width of 1 is replaced below.
      super(brackets ? formatFormula(f_, true) : formatFormula(f_), x_, 15 - 2.5f * y_, 1, 2);
      f = f_;
      deletable = deletable_;
      // The width is the text width plus 0.5, rounded up, with a minimum of 2. A text width of 3.2
      // gives 4.
      w = max(2, ceil(myTextWidth(label) + 0.5f));
    }
    
    /**
     * Must use the same row-to-position formula as the constructor.
     */
    public void reset(float x_, int y_) {
      x = x_;
      y = 15 - 2.5f * y_;
    }
  
  }
  
  // problems
  
  abstract class Problem {
    String id; String[] requires; String label; String[] infos;
    Problem(String id_, String[] requires_, String label_, String[] infos_) {
      id = id_; requires = requires_; label = label_; infos = infos_;
    }
    public abstract State run(State old);
  }
  
  // multiple choice tests
 
  static class MultipleChoiceTest {
    String question;
    String[] correct; String[] incorrect;
    MultipleChoiceTest(String q, String[] c, String[] w) { question = q; correct = c; incorrect = w; }
    /**
     * Answers match only by exact string equality. An empty correct list never passes.
     */
    public boolean okay(String ans) {
      for(int i = 0; i != correct.length; i++)
        if(ans.equals(correct[i]))
          return true;
      return false;
    }
  };
  
  // testing formula type
  
  class ProblemFormulaType extends Problem {
    boolean propositional, brackets;
    ProblemFormulaType(String id_, String[] depends, String label_, String[] infos_, boolean propositional_, boolean brackets_) { super(id_, depends, label_, infos_); propositional = propositional_; brackets = brackets_; }
    public State run(State old) {
      RandomFormula r = new RandomFormula(5, propositional, false);
      if(propositional) {
        // Each weight set sums to 100.
        r.probNOT = 40;
        r.probAND = 15; r.probOR = 15; r.probIFTHEN = 15; r.probIFF = 15;
      } else {
        r.probNOT = 40;
        r.probAND = 10; r.probOR = 10; r.probIFTHEN = 10; r.probIFF = 10;
        r.probFORALL = 10; r.probEXISTS = 10;
      }
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
      int[] p = randomPermutation(20);
      // The branches below refer to entries 0 and 1 by index. Both arrays must keep their basic
      // and composite formula names in those two slots.
      String[] confusers = propositional ? (
        new String[] { "einfache Formel", "komplexe Formel", "Literal", "Negation", "negierte Negation", "Konjunktion", "negierte Konjunktion", "Disjunktion", "negierte Disjunktion", "Implikation", "negierte Implikation", "Bikonditional", "negiertes Bikonditional" }
      ) : (
        new String[] { "atomare Formel", "molekulare Formel", "Literal", "Negation", "negierte Negation", "Konjunktion", "negierte Konjunktion", "Disjunktion", "negierte Disjunktion", "Implikation", "negierte Implikation", "Bikonditional", "negiertes Bikonditional", "Allquantifikation", "Existenzquantifikation", "negierte Allquantifikation", "negierte Existenzquantifikation" }
      );
      for(int i = 0; i != 20; i++) {
        Formula f;
        do {
          // With brackets, the size argument is shuffled across questions: a permutation value of
          // 0 gives 0 and 19 gives 5. Without brackets it rises with i from 2 (i = 0..3) to 6 (i =
          // 16..19).
          f = r.generate(brackets ? ((p[i] + 2) / 4) : (2 + i / 4));
        } while(!brackets && bracketPrecedence(f));
        String question = "Was ist der Typ der Formel '" + formatFormula(f, brackets) + "'?";
        // The order of this chain matters: atomic formulas are caught before the checks on
        // f.get(0). A formula that matches no branch adds no test, so fewer than 20 questions can
        // result.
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
      // The array length follows the list, which may hold fewer than 20 tests.
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for(int i = 0; i != t.length; i++)
        t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }
  
  // testing positions of operators
  
  class ProblemFormulaOperators extends Problem {
    boolean propositional, brackets;
    ProblemFormulaOperators(String id_, String[] depends, String label_, String[] infos_, boolean propositional_, boolean brackets_) { super(id_, depends, label_, infos_); propositional = propositional_; brackets = brackets_; }
    public State run(State old) {
      RandomFormula r = new RandomFormula(5, propositional, false);
      if(propositional) {
        // Each weight set sums to 100.
        r.probNOT = 20;
        r.probAND = 20; r.probOR = 20; r.probIFTHEN = 20; r.probIFF = 20;
      } else {
        r.probNOT = 15;
        r.probAND = 15; r.probOR = 15; r.probIFTHEN = 15; r.probIFF = 15;
        r.probFORALL = 15; r.probEXISTS = 10;
      }
      List<MultipleChoiceTest> tests = new ArrayList<MultipleChoiceTest>();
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
        do {
          // The size argument runs from 2 to 6 over the 15 questions, three questions per step.
          f = r.generate(2 + i / 3);
        } while(!brackets && !bracketPrecedence(f));
        tests.add(makeTest("Welches Zeichen markiert den Hauptoperator der Formel '" + formatFormula(f, brackets) + "'?", new String[] { formatMark(f.op, -1) }, new String[] {}, new String[] {}, new String[] {}, toList(confusers)));
      }
      MultipleChoiceTest[] t = new MultipleChoiceTest[tests.size()];
      for(int i = 0; i != t.length; i++)
        t[i] = tests.get(i);
      return new MultipleChoice(old, id, t);
    }
  }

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
      List<Integer> deps;
      Formula f;
      String rule;
      Line(List<Integer> deps_, Formula f_, String rule_) { deps = deps_; f = f_; rule = rule_; }
      /**
       * Dependencies are stored 0-based and shown 1-based. For example, deps [0,2] gives "{1,3}",
       * and an empty list gives "{}".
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
      
    List<Line> lines;
    
    MyFormulaEditor fe;
    
    int curline;
    Button curOperator;
    int offset;
    boolean changed;
    float lastX, lastY;
    
    // formula editor
    
    class MyFormulaEditor extends FormulaEditor {
      
      Proof p;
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
        
        // Passing null just clears or-mode without touching the boxes.
        if(orMode == null)
          return;
        
        // select the box already showing this formula
        for(Button b: buttons)
          if(b instanceof FormulaBox) {
            FormulaBox fb = (FormulaBox)b;
            // The first matching box is reused, so the formula is not added twice.
            if(fb.f.equals(f)) {
              setFormula(fb);
              return;
            }
          }
        
        // not found? add it
        addFormula(f, true);
        
      }
  
      public State click(float x, float y) {
        State s = super.click(x, y);
        // A line is added only when the editor hands control back to the proof.
        if(s == p) {
          if(curFormula == null)
            return s;
          // In or-mode, only a disjunction with the extended formula as one side is accepted.
          // Outside it, the formula goes in as an assumption whose dependency is lines.size(), the
          // index the new line will get.
          if(orMode != null) {
            // Picking the very object being extended adds no line.
            if(curFormula.f == orMode) // add nothing
              return s;
            else if(curFormula.f.op == opOR && (curFormula.f.get(0).equals(orMode) || curFormula.f.get(1).equals(orMode)))
              p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, new Formula(curFormula.f), "$v$E");
            else {
              // Any other formula is rejected with the sound, and the editor stays open.
              gameoflogic.this.soundDing.play();
              return this;
            }
          } else
            p.addLine(new int[] {}, new int[] { p.lines.size() }, new int[] {}, curFormula.f, "A");
        }
        return s;
      }

    }
    
    class AndElim extends State {
      
      Proof p;
  
      AndElim(Proof p2) {
        p = p2;
        // Requires that the current line's formula has two parts. Button 0 takes the first part.
        buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(0)), 7.5f, 10, 17, 2));
        buttons.add(new Button(formatFormula(p.lines.get(p.curline).f.get(1)), 7.5f, 12.5f, 17, 2));
      }
      
      public void paint() {
        // The proof is drawn first, then a veil of white at alpha 191 of 255 dims it beneath the
        // panel and buttons.
        p.paint();
        noStroke();
        fill(WHITE, 191);
        rect(0, 0, 32, 17);
        fill(LTGRAY);
        rect(7, 9.5f, 18, 5.5f, 1);
        super.paint();
      }
      
      public State click(float x, float y) {
        Button b = find(x, y);
        // A click outside both buttons cancels and adds nothing.
        if(b == null)
          return p;
        p.addLine(new int[] { curline }, new int[] { }, new int[] {}, p.lines.get(p.curline).f.get(b == buttons.get(0) ? 0 : 1), "$&$B");
        return p;
      }
  
    }
    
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
        // The panel reaches 0.5 past the button row on each side. For n = 3 it starts at 12 and is
        // 8 wide.
        rect(16 - 0.5f * (n * 2.5f - 0.5f) - 0.5f, 7, n * 2.5f + 0.5f, 3, 1);
        super.paint();
      }
      
      public State click(float x, float y) {
        Button b = find(x, y);
        int i;
        // A click beside the buttons plays the sound and keeps the choice open. AndElim instead
        // returns to the proof.
        if(b == null) {
          gameoflogic.this.soundDing.play();
          return this;
        }
        // Button position equals constant index. Since b came from find, the loop always stops on
        // a match.
        for(i = 0; i < buttons.size(); i++) // find which button
          if(buttons.get(i) == b)
            break;
        Line l = p.lines.get(p.curline);
        Formula f = l.f;
        Formula o = f.get(0);
        // This n is the chosen constant and hides the field n, which holds the button count.
        Formula n = new Formula(opIndConst, i);
        p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, new Formula(f.get(1), o, n), "$A$B" + "(" + formatFormula(n) + "/" + formatFormula(o) + ")");
        return p;
      }
  
    }
    
    class ForallIntro extends SelectSentenceCore {
      
      Proof p;
  
      ForallIntro(Proof p_) {
        super(p_, p_.lines.get(p_.curline).f, opFORALL);
        p = p_;
        // Constants that occur in any line the current line depends on are disabled before
        // defaults are chosen.
        for(int l: Proof.this.lines.get(p.curline).deps) { // disable constants already occurring in the dependencies
          List<Integer> cl = p.lines.get(l).f.allTerminals(opIndConst);
          for(Button b: buttons.get(0))
            if(cl.contains(value.get(b)))
              b.enabled = false;
        }
        // Each row defaults to its first enabled button. This assumes every row keeps at least one
        // enabled button, or j reaches the row length.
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
        // Row 0 holds the constant and row 1 the variable. The rule label reads
        // (variable/constant).
        if(r == p)
          p.addLine(new int[] { p.curline }, new int[] { }, new int[] { }, f, "$A$E" + "(" + formatMark(opIndVar, value.get(buttons.get(1)[selected[1]])) + "/" + formatMark(opIndConst, value.get(buttons.get(0)[selected[0]])) + ")");
        return r;
      }
  
    }
    
  }
  
  
}

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {
  PFont nFont;

  final int BLACK = color(0);
  final int LTGRAY = color(247);
  final int BLUE = color(207,207,255);

  Config config;
  JSONObject translations;
  SoundFile soundDing;

  /**
   * Base screen: the defaults keep the current state, so a subclass only overrides the events it
   * handles.
   */
  class State {
    List<Button> buttons = new ArrayList<Button>();

    public void paint() {
      for(Button b : buttons) b.paint();
    }
    /**
     * Returns the first button in list order that contains the point, or null if none does.
     */
    public Button find(float x, float y) {
      for(Button b : buttons) if(b.inside(x,y)) return b;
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

  static final class Operator {
    char transition;
    // every operator registers itself under its transition character
    Operator(char transition) {
      this.transition = transition;
      operatorLookup.put(transition, this);
    }
  }
  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar = new Operator('x');
  static final Operator opIdentity = new Operator('=');
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation = new Operator('R');
  static final Operator opSentence = new Operator('p');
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

  class FormulaBox extends Button {
    Formula f;
    boolean deletable;

    FormulaBox(Formula f, boolean brackets, boolean deletable, float x, int y) {
      super(
        brackets ? formatFormula(f,true)
        : formatFormula(f),
        x, 15 - 2.5f * y, 1, 2);
      this.f = f;
      this.deletable = deletable;
      // The width is at least 2 units, otherwise the text width plus 0.5, rounded up.
      w = max((int)2,ceil(myTextWidth(label)+0.5f));
    }
    // rows are stacked upwards from the bottom of the screen
    public void reset(float x, int y) {
      this.x=x;
      this.y=15-2.5f*y;
    }
  }

  class SelectSentence extends SelectSentenceCore {
    FormulaEditor fe;
    SelectSentence(FormulaEditor fe, Operator op) {
      super(fe, fe.get(), op);
      this.fe = fe;
    }
    public State click(float x, float y) {
      State r = super.click(x, y);
      if(r == fe) {
        fe.addFormula(f, true);
      }
      return r;
    }
  
  }
  /**
   * The constructor does not clamp value to [min, max].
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

  class FormulaEditor extends State {
    State old;
    boolean propositional;
    boolean brackets;
    Button
      buttonDone, buttonHelp, buttonDelete,
      buttonNOT, buttonAND, buttonOR, buttonIFTHEN, buttonIFF,
      buttonXOR, buttonNAND, buttonNOR, buttonIF,
      buttonIdentity, buttonPredicate, buttonRelation, buttonFORALL, buttonEXISTS;
    float x;
    int y;

    FormulaBox curFormula;
    Button curOperator;
    public void addFormula(Formula f, boolean deletable) {
      FormulaBox nb = new FormulaBox(f, brackets, deletable, x, y);
      // Wraps once the box would pass the 32-unit width. A box at x = 0 stays put even if it is
      // wider, so wrapping can't loop.
      if(x != 0 && nb.x + nb.w > 32) {
        x = 0;
        y++;
        nb.reset(x, y);
      }
      // 0.5 units of gap separate neighbouring boxes.
      x += nb.w + 0.5f;
      buttons.add(nb);
      setFormula(nb);
    }

    /**
     * In predicate mode the quantifier and atom buttons fill row 1 up to x = 12, so formulas there
     * start at x = 12.5.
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
      // Sets the initial enabled state of every button that depends on the selection.
      setFormula(null);
    }
    /**
     * The parameters shadow the fields, so the layout cursor is reached as this.x and this.y.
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
        buttons.remove(curFormula);
        setOperator(null);
        setFormula(null);
        // Lays out the remaining boxes again in list order, with the same wrap rule as addFormula.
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
        // NOT is unary, so it clears the formula selection. The binary operators need a selected
        // left operand first.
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
        // A failure to build the quantifier screen only sounds the ding and keeps the editor open.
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
        FormulaBox fb = (FormulaBox)b;
        if(curOperator == null) {
          setFormula(fb);
        } else {
          if(curOperator == buttonNOT) {
            addFormula(fb.f.negate(), true);
          } else {
            // The pending operator is found by its "$c$" label. The selected formula becomes the
            // left operand and the clicked one the right.
            Operator ops[] = {opAND, opOR, opIFTHEN, opIF, opIFF,opXOR,opNAND,opNOR};
            for(Operator o : ops) {
              if(curOperator.label.equals("$"+o.transition+"$"))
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
      // Identity, predicate and relation stay disabled while an operator waits for its second
      // operand.
      buttonRelation.enabled = buttonPredicate.enabled = buttonIdentity.enabled = curOperator == null;
      if(curOperator != null) curOperator.mark = true;
    }
    public void setFormula(FormulaBox f) {
      if(curFormula != null) curFormula.mark = false;
      curFormula = f;
      buttonDelete.enabled = curFormula != null ? curFormula.deletable : false;
      buttonNOR.enabled = buttonNAND.enabled = buttonXOR.enabled = buttonIFF.enabled = buttonIF.enabled = 
      buttonIFTHEN.enabled = buttonOR.enabled = buttonAND.enabled = curFormula != null;
      // The quantifiers need a selected formula with fewer than 3 opIndVar terminals and at least
      // one opIndConst terminal.
      buttonEXISTS.enabled = buttonFORALL.enabled = (curFormula != null && curFormula.f.allTerminals(opIndVar).size()<3 && !curFormula.f.allTerminals(opIndConst).isEmpty());
      if(curFormula != null) curFormula.mark = true;
    }
    public Formula get() {
      return curFormula != null ? curFormula.f : null;
    }
  }

  class SyntaxTask {
    String task;
    boolean brackets;
    Formula[] solutions;
    SyntaxTask(String task, boolean brackets, Formula[] solutions) {
      this.task = task;
      this.brackets = brackets;
      this.solutions = solutions;
    }
    public boolean check(Formula f) {
      boolean correct = false;
      for(Formula s : solutions)
        correct |= formatFormula(f, brackets).equals(formatFormula(s, brackets));
      return correct;
    }
  }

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
      // Progress bar, for example 3 of 12 correct gives 32*3/12 = 8 units.
      rect(0,0,32.0f*p.numCorrect()/p.done.length,0.5f);
      textFont(nFont);
      textAlign(LEFT);
      fill(BLACK);
      // While checking a missed task, the text also shows the first listed solution.
      textWriter(tasks[p.cur].task +  ((p.checking && !p.done[p.cur]) ?
        " <<par>> Richtig w\u00e4re: '" +
        formatFormula(tasks[p.cur].solutions[0], brackets)+"'" : p.checking ? " <<par>> Richtig!" : ""), 32, 1);
      super.paint();
    }
    public State click(float x, float y) {
      if(!p.checking) {
        State s = super.click(x,y);
        // The editor hands back old only for Done. Here Done submits the selected formula instead
        // of leaving.
        if(s != old) return s;
        if(get() == null) {
          soundDing.play();
          return new Message(this,
            "Achtung",
            "Bitte Formel ausw\u00e4hlen.",
            new String[] {"OK", "Abbruch"});
        }
        // Submitting switches Progress into checking mode, and the next Done moves on.
        p.set(tasks[p.cur].check(get()));
      } else {
        if(find(x,y) == buttonDone) {
          int c = p.cur;
          p.next();
          // If next() lands on a task already done, the run is over and the screen leaves.
          if(p.done[p.cur]) return old;
          if(c != p.cur) {
            // The cursor is placed after the fixed sentence boxes, assuming 2.5 units each: 4
            // letters give x = 10.
            this.x = propositional ? 2.5f*numMarks(opSentence) : 12.5f;
            this.y = 1;
            setFormula(null);
            // Runs backwards so each removal doesn't shift entries still to be visited.
            for(int j = buttons.size(); j>0; j--)
              if(buttons.get(j-1) instanceof FormulaBox && ((FormulaBox)buttons.get(j-1)).deletable)
                buttons.remove(j-1);
          }
        }
      }
      redraw();
      return this;
    }
    public State feedback(int x) {
      // Feedback value 1 leaves to the previous state; any other value stays here.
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
      // The nine generated formulas grow in size: 2 + i/3 gives 2,2,2,3,3,3,4,4,4.
      RandomFormula r = new RandomFormula(5, propositional, false);
      Formula[] f = new Formula[formulas.length+9];
      for(int i = 0; i != formulas.length; i++) {
        f[i] = new Formula(formulas[i]);
      }
      for(int i = 0; i != 9; i++) {
        f[formulas.length+i] = r.generate(2+ i / 3);
        // Without brackets it regenerates until the bracket count reaches 1 + i/5, which is 1 for
        // i = 0..4 and 2 for i = 5..8.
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
      // The editor always runs with exotic operators off and brackets shown, whatever this
      // problem's brackets flag is.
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
      // The defaults are 8 operators within 2..12 and 3 terminals within 1..5.
      ranges = new Range[] {
        new Range("Operatoren", 2, 12, 8),
        new Range(propositional?"Satzbuchstaben":"Individuenkonst.",1,5,3)
      };
    }
    public State run(State old) {
      return new ParamSelect(old, ranges) {
        public State click(float x, float y) {
          State s = super.click(x,y);
          if(s == this.old) {
            Formula f;
            while(true) {
              // The terminal count is capped at operators + 1. For example 8 operators and 3
              // terminals give min(3, 9) = 3.
              f = make(ProblemSyntaxRandom.this.propositional,true,min(ranges[1].value,ranges[0].value+1),ranges[0].value);
              // Without brackets it retries until countBracketPrecedence reaches half the
              // operators, for example 4 when 8 are chosen.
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

  class ProblemInfo extends Problem {
    ProblemInfo(String id, String[] requires, String label, String[] infos) {
      super(id, requires, label, infos);
    }
    /**
     * infos[0] is the title for every page. The pages are chained from the back so infos[1] shows
     * first. With fewer than two entries the old state is returned unchanged.
     */
    public State run(State old) {
      State s = old;
      if(infos.length >= 2)
        for(int i = infos.length-1; i != 0; i--)
          s = new Info(s, infos[0], infos[i]) {
            public State click(float x, float y) {
              State s = super.click(x,y);
              // Runs whenever any page in the chain returns its predecessor state, so it also
              // fires on the pages before the last.
              if(s == this.old) config.setSolved(ProblemInfo.this.id);
              return s;
            }
          };
      return s;
    }
  }

  /**
   * Same chaining as ProblemInfo, but it accepts null and marks nothing solved.
   */
  public State makeInfos(State old, String[] infos) {
    State s = old;
    if(infos != null && infos.length >= 2)
      for(int i = infos.length-1; i != 0; i--)
        s = new Info(s, infos[0], infos[i]);
    return s;
  }
  /**
   * Returns a new array one longer, with e at index 0. l must not be null.
   */
  public String[] prepend(String e, String[] l) {
    String[] r = new String[l.length+1];
    r[0] = e;
    for(int k = 0; k!=l.length; k++)
      r[k+1] = l[k];
    return r;
  }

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

}

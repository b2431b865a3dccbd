import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {

  final int BLACK    = color(  0);
  final int LTGRAY   = color(247);
  final int WHITE    = color(255);

  PFont nFont;

  JSONObject translations;

  class State {
    List<Button> buttons;

    public void paint() {
      for(final Button b : buttons) {
        b.paint();
      }
    }

    public Button find(final float x, final float y) {
      for(final Button b : buttons) {
        if(b.inside(x, y)) {
          return b;
        }
      }
      return null;
    }

    public void drag(final float x, final float y) {
    }

    public State click(final float x, final float y) {
      return this;
    }

    public State key(final char code) {
      return this;
    }

    public State feedback(final int x) {
      return this;
    }

    State() {
      buttons = new ArrayList<Button>();
    }
  }

  static final class Operator {
    char transition;

    Operator(final char transition) {
      this.transition = transition;
      operatorLookup.put(transition, this);
    }
  }

  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar   = new Operator('x');
  static final Operator opIdentity = new Operator('=');
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation = new Operator('R');
  static final Operator opSentence = new Operator('p');
  static final Operator opAND      = new Operator('&');
  static final Operator opOR       = new Operator('v');
  static final Operator opIFTHEN   = new Operator('>');
  static final Operator opIF       = new Operator('<');
  static final Operator opIFF      = new Operator('#');
  static final Operator opXOR      = new Operator('+');
  static final Operator opNAND      = new Operator('^');
  static final Operator opNOR       = new Operator('_');
  static final Operator opFORALL   = new Operator('A');
  static final Operator opEXISTS   = new Operator('E');
  static final Operator opIOTA     = new Operator('i');

  Config config;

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

    RandomFormula(final int individuals, final boolean propositional, final boolean exotic) {
      this.individuals = individuals;
      this.propositional = propositional;
      // These shifts add up to zero, which keeps the total at 100. With FORALL and EXISTS at 0,
      // propositional formulas are never quantified.
      if(propositional) {
        probNOT += 5;
        probAND += 5;
        probIFTHEN += 5;
        probIFF += 5;
        probFORALL -= 10;
        probEXISTS -= 10;
      }
      if(exotic && config.getUse(gameoflogic.opNAND)) {
        probNAND += 5;
        probNOT -= 2;
        probAND -= 3;
      }
      if(exotic && config.getUse(gameoflogic.opNOR)) {
        probNOR += 5;
        probNOT -= 3;
        probAND -= 2;
      }
      if(exotic && config.getUse(gameoflogic.opXOR)) {
        probXOR += 5;
        probIFF -= 5;
      }
      if(exotic && config.getUse(gameoflogic.opIF)) {
        probIF += 5;
        probIFTHEN -= 5;
      }
    }

    private Formula ifPossibleQuantifyElseNegate(final Formula f, final Operator op) {
      final List<Integer> c = f.allTerminals(gameoflogic.opIndConst), v = f.allTerminals(gameoflogic.opIndVar);
      // Quantifying needs a constant to pick from, and at most three variables may already be in
      // use. Otherwise the formula is negated, so the operator count is still spent.
      if(c.isEmpty() || v.size() > 3) {
        return f.negate();
      } else {
        final Formula randConst = new Formula(gameoflogic.opIndConst, c.get((int)random(c.size())));
        // The start value lies in 0..2-v.size(), or is 0 once three variables are used. The loop
        // then steps up to the first index not already in f.
        final Formula randVar = new Formula(gameoflogic.opIndVar, (int)random(3 - v.size()));
        while(v.contains(randVar.value)) {
          ++randVar.value;
        }
        return new Formula(op, -1, new Formula[] { randVar, new Formula(f, randConst, randVar) });
      }
    }

    public Formula randIndConst() {
      return new Formula(gameoflogic.opIndConst, (int)random(individuals));
    }

    public Formula generate(final int operators) {
      if(operators == 0) {
        if(propositional) {
          return new Formula(gameoflogic.opSentence, (int)random(individuals));
        } else {
          // The split is 5/5/10 out of 20, giving 25% identity, 25% relation and 50% predicate.
          final int x = (int)random(20);
          if(x < 5) {
            return new Formula(gameoflogic.opIdentity, -1, new Formula[] { randIndConst(), randIndConst() });
          } else if(x < 10) {
            return new Formula(gameoflogic.opRelation, (int)random(numMarks(gameoflogic.opRelation)), new Formula[] { randIndConst(), randIndConst() });
          } else {
            return new Formula(gameoflogic.opPredicate, (int)random(numMarks(gameoflogic.opPredicate)), new Formula[] { randIndConst() });
          }
        }
      } else {
        // r in 0..99 is reduced by each weight in turn, and the first weight that drives it below
        // zero wins. The weights always total 100, and every adjustment in the constructor keeps
        // that sum. Example with the defaults: r = 47 leaves 32 after NOT, 22 after FORALL, 12
        // after EXISTS, and then goes negative at AND.
        int r = (int)random(100);
        if((r -= probNOT) < 0) {
          return generate(operators - 1).negate();
        } else if((r -= probFORALL) < 0) {
          return ifPossibleQuantifyElseNegate(generate(operators - 1), gameoflogic.opFORALL);
        } else if((r -= probEXISTS) < 0) {
          return ifPossibleQuantifyElseNegate(generate(operators - 1), gameoflogic.opEXISTS);
        } else {
          // pivot falls in 0..operators-2, so the right side always gets at least one operator
          // once operators >= 2. For operators == 1 both sides are atomic, and the two parts plus
          // this connective add up to operators.
          final int pivot = (int)random(operators - 1);
          final Formula[] sf = new Formula[] { generate(pivot), generate(operators - 1 - pivot) };
          final Operator op;
          if((r -= probAND) < 0) {
            op = gameoflogic.opAND;
          } else if((r -= probOR) < 0) {
            op = gameoflogic.opOR;
          } else if((r -= probIFTHEN) < 0) {
            op = gameoflogic.opIFTHEN;
          } else if((r -= probIF) < 0) {
            op = gameoflogic.opIF;
          } else if((r -= probIFF) < 0) {
            op = gameoflogic.opIFF;
          } else if((r -= probXOR) < 0) {
            op = gameoflogic.opXOR;
          } else if((r -= probNAND) < 0) {
            op = gameoflogic.opNAND;
          } else {
            // NOR takes whatever range is left, so probNOR is never subtracted.
            op = gameoflogic.opNOR;
          }
          return new Formula(op, -1, sf);
        }
      }
    }
  }

  class FormulaBox extends Button {
    Formula f;
    boolean deletable;

    FormulaBox(final Formula f, final boolean brackets, final boolean deletable, final float x, final int y) {
      // Row index y maps to screen height 15 - 2.5*y. Row 0 sits at 15 and row 2 at 10.
      super(brackets ? formatFormula(f, true) : formatFormula(f), x, 15 - (float)2.5                * y, 1, 2);
      this.f = f;
      this.deletable = deletable;
      // The width is the text width plus 0.5, rounded up, and never less than 2. A text width of
      // 3.2 gives 4.
      this.w = max(2, ceil(myTextWidth(label) + (float)0.5));
    }

    public void reset(final float x, final int y) {
      this.x = x;
      this.y = 15 - (float)2.5 * y;
    }
  }

  class SelectSentenceCore extends State {
    final float maxX = 17;

    State old;
    Formula fo, f;
    Operator op;
    Button buttonDone = new Button(translations.getString("buttonOK"), 12.5f, 12.5f, 7, 2);

    /**
     * This shadows State.buttons. The rows are kept here by index, and the flat super.buttons list
     * drives find and paint.
     */
    List<Button[]> buttons = new ArrayList<Button[]>();
    Map<Button, Integer> value = new HashMap<Button, Integer>();
    int[] selected;

    public List<Integer> makeList(final int n) {
      List<Integer> l = new ArrayList<Integer>();
      for(int i = 0; i != n; ++i) {
        l.add(i);
      }
      return l;
    }

    public void addButtons(final Operator op, final List<Integer> l) {
      Button[] fbs = new Button[l.size()];
      for(int i = 0; i != fbs.length; ++i) {
        // Buttons are 2 wide with 0.5 gaps, and the row is centred on x = 16. For 3 buttons the
        // row is 7 wide, so x is 12.5, 15 and 17.5. Each later row is placed 2.5 higher.
        value.put(fbs[i] = new Button(formatMark(op, l.get(i)), 16 - 0.5f * (2.5f * fbs.length - 0.5f) + 2.5f * i, 10 - (float)2.5 * buttons.size(), 2, 2), l.get(i));
      }
      buttons.add(fbs);
    }

    SelectSentenceCore(final State old, final Formula fo, final Operator op) {
      this.old = old;
      this.fo = fo;
      this.op = op;
      // For quantifiers, row 0 holds the constants in fo and row 1 holds the variables. Variables
      // already present in fo are disabled so the new one is fresh.
      if(op == opFORALL || op == opEXISTS || op == opIOTA) {
        addButtons(gameoflogic.opIndConst, fo.allTerminals(gameoflogic.opIndConst));
        addButtons(gameoflogic.opIndVar, makeList(numMarks(gameoflogic.opIndVar)));
        for(final int i : fo.allTerminals(gameoflogic.opIndVar)) {
          if(i < buttons.get(1).length) {
            buttons.get(1)[i].enabled = false;
          }
        }
      } else {
        addButtons(gameoflogic.opIndConst, makeList(numMarks(gameoflogic.opIndConst)));
        if(op == opIdentity || op == opRelation) {
          addButtons(gameoflogic.opIndConst, makeList(numMarks(gameoflogic.opIndConst)));
        }
        if(op == opPredicate || op == opRelation) {
          addButtons(op, makeList(numMarks(op)));
        }
      }
      // Each row needs an enabled button, since selected[i] is used as an index into that row.
      selected = new int[buttons.size()];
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

    public void updateFormula() {
      // The first argument comes from row 1, which is drawn above row 0.
      if(op == opIdentity) {
        f = new Formula(op, -1, new Formula[] {
          new Formula(gameoflogic.opIndConst, value.get(buttons.get(1)[selected[1]])),
          new Formula(gameoflogic.opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else if(op == opPredicate) {
        // The mark buttons are built from makeList, so a button's position equals its value.
        f = new Formula(op, selected[1], new Formula[] {
          new Formula(gameoflogic.opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else if(op == opRelation) {
        f = new Formula(op, selected[2], new Formula[] {
          new Formula(gameoflogic.opIndConst, value.get(buttons.get(1)[selected[1]])),
          new Formula(gameoflogic.opIndConst, value.get(buttons.get(0)[selected[0]]))
        });
      } else {
        final Formula v = new Formula(gameoflogic.opIndVar, value.get(buttons.get(1)[selected[1]]));
        f = new Formula(op, -1, new Formula[] {
          v, new Formula(fo, new Formula(gameoflogic.opIndConst, value.get(buttons.get(0)[selected[0]])), v)
        });
      }
    }

    @Override public void paint() {
      old.paint();
      noStroke();
      // Alpha 191 of 255 dims the previous state, which stays visible behind this panel.
      fill(WHITE, 191);
      rect(0, 0, 32, 17);
      fill(LTGRAY);
      rect(7, 10.5f - 2.5f * buttons.size(), 18, 4.5f + 2.5f * buttons.size(), 1);
      fill(BLACK);
      textFont(nFont);
      textAlign(PConstants.CENTER);
      if(f != null) {
        myText(formatFormula(f, true), 16, 13.5f - 2.5f * (1 + buttons.size()));
      }
      super.paint();
    }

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
      // This recomputes and redraws even when the click hit no button.
      updateFormula();
      redraw();
      return this;
    }
  }

  class SelectSentence extends SelectSentenceCore {
    FormulaEditor fe;

    SelectSentence(final FormulaEditor fe, final Operator op) {
      super(fe, fe.get(), op);
      this.fe = fe;
    }

    @Override
    public State click(final float x, final float y) {
      final State r = super.click(x, y);
      // Returning fe means OK was pressed, and only then is the built formula added.
      if(r == fe) {
        fe.addFormula(f, true);
      }
      return r;
    }
  }
}

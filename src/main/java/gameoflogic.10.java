import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {

    Config config;

    SoundFile soundWin;
    SoundFile soundDing;

    class State {
        List<Button> buttons;
        State () {
            buttons = new ArrayList<Button>();
        }
        public void paint () {
            for (Button b : buttons)
                b.paint();
        }
        /**
         * The first button containing the point wins; null means the point hit no button.
         */
        public Button find (float x, float y) {
            for (Button b : buttons)
                if (b.inside(x,y))
                    return b;
            return null;
        }
        public void drag (float x, float y) {
        }
        /**
         * The base state ignores input by returning itself, which means stay in this state.
         */
        public State click (float x, float y) {
            return this;
        }
        public State key (char code) {
            return this;
        }
        public State feedback (int x) {
            return this;
        }
    }

    final static class Operator {
        char transition;
        Operator (char transition_) {
            transition = transition_;
            // Every operator registers itself under its transition character as soon as it is
            // constructed, so creating the constants below fills the lookup before any other use.
            operatorLookup.put(transition, this);
        }
    }

    final static Operator  opIndConst = new Operator('a');
    final static Operator  opSentence = new Operator('p');
    final static Operator  opAND      = new Operator('&');
    final static Operator  opOR       = new Operator('v');
    final static Operator  opIFTHEN   = new Operator('>');
    final static Operator  opIF       = new Operator('<');
    final static Operator  opIFF      = new Operator('#');
    final static Operator  opXOR      = new Operator('+');
    final static Operator  opNOR      = new Operator('_');
    final static Operator  opEXISTS   = new Operator('E');

    abstract class Problem {
        String id;
        String[] requires;
        String label;
        String[] infos;
        Problem (String id_, String[] requires_, String label_, String[] infos_) {
            id = id_;
            requires = requires_;
            label = label_;
            infos = infos_;
         }
         public abstract State run (State old);
    }

    class ProblemInfo extends Problem {
        ProblemInfo (String id_, String[] requires_, String label_, String[] infos_) {
            super(id_, requires_, label_, infos_);
        }
        public State run (State old) {
            State s = old;
            if (infos.length >= 2)
              for (int i = infos.length - 1; i != 0; i--)
                  s = new Info(s, infos[0], infos[i]) {
                         public State click (float x, float y) {
                             State s = super.click(x, y);
                             // Each page in the chain compares the click result with its own
                             // predecessor, so the problem is marked solved whenever any page
                             // hands control back along the chain.
                             if (s == this.old)
                                 config.setSolved(ProblemInfo.this.id);
                             return s;
                         }
                     };
            return s;
        }
    }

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
            target = target_ != null ? new Formula(target_) : null;
            steps = steps_;
            hint = hint_;
            lesson = lesson_;
            // When no text is given, the goal becomes the only info line, with a minimum line
            // count only when steps is non-zero.
            if (infos.length == 0)
                infos = new String[] { "Zu zeigen: '" + formatProof(premises, target) + "'" + (
                                            steps == 0 ? "" : " (\u2265" + steps + " Zeilen)"
                                       ) };
        }

        public State run (State old) {
             Proof p = new Proof(old, id, propositional, premises, target, steps, hint, lesson);
             // Except for proof_assert, premises are preloaded as lines, nothing is selected, and
             // changed is cleared, so an untouched proof leaves on Done without checking.
             if (!id.equals("proof_assert")) {
                 for (Formula f : p.premises)
                     p.addAssertion(f);
                 p.setCurline(-1);
                 p.setChanged(false);
             }
             return p;
        }
    }

    public static String[] toArray (JSONArray array) {
        // A missing array is treated as empty.
        if (array == null)
            return new String[0];
        String[] r = new String[array.size()];
        for (int i = 0; i != array.size(); ++i)
            r[i] = array.getString(i);
        return r;
    }

    public Problem[][] makeProblemsProof (boolean propositional) {
        Map<String,String[]> stringsProof = getStrings("proof");
        JSONArray p = loadJSONArray(propositional ? "problems_proof_propositional.json" : "problems_proof_predicate.json");
        // One extra row holds the free-proof entry "W": empty id, no premises and a null target.
        Problem[][] r = new Problem[p.size() + 1][];
        for (int i = 0; i != p.size(); ++i) {
            JSONArray s = p.getJSONArray(i);
            r[i] = new Problem[s.size()];
            for (int j = 0; j != s.size(); ++j) {
                JSONObject o = s.getJSONObject(j);
                // Ids and dependencies get the "proof_" prefix to match the solved keys; the
                // strings map is keyed by the bare id.
                String id = "proof_" + o.getString("id");
                String[] depends = toArray(o.getJSONArray("depends"));
                for (int k = 0; k != depends.length; ++k)
                    depends[k] = "proof_" + depends[k];
                String[] info = stringsProof.get(o.getString("id"));
                if (info == null)
                    info = new String[0];
                // The default label is the row letter plus the column digit: i = 1, j = 2 gives
                // "B3". This gives a digit only for j up to 8.
                String label = o.getString("label", str(parseChar('A'+i))+str(parseChar('1'+j)));
                // The two intro entries become info pages and also require the matching language
                // problem.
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

        r[p.size()] = new Problem[]{
                new ProblemProof("",
                new String[]{propositional ? "proof_propositional_intro" : "proof_predicate_intro"},
                "W", new String[]{"beliebigen Beweis durchf\u00fchren"}, propositional, new String[0], null, 0, null, "") };

        return r;
    }

    /**
     * Static fields initialize in textual order, so this must stay below the operator constants;
     * placed above them, initConnectors would store null keys.
     */
    final static Map<Operator,String[][]> connectors = initConnectors();

    static public Map<Operator,String[][]> initConnectors () {
        Map<Operator,String[][]> r = new HashMap<Operator,String[][]>();
        // Each row is one German phrasing of the operator; its trailing comment shows the word
        // order it produces for the two subformulas.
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

    public Formula randomSentenceLiteral () {
        // The float index in [0, numMarks) is truncated to a whole mark index.
        Formula f = new Formula(opSentence, parseInt(random(numMarks(opSentence))));
        // random(1.5f) < 1 holds with probability 2/3, so a third of literals come out negated.
        return random(1.5f) < 1 ? f : f.negate();
    }

    public Formula randomFormulaForTranslationAssociative (int operators) {
        if (operators == 0)
            return randomSentenceLiteral();
        else {
            Formula f = new Formula(random(2) < 1 ? opAND : opOR, -1, new Formula[]{randomSentenceLiteral(), randomSentenceLiteral()});
            // This builds a left-nested chain with one operator throughout. operators = 3 gives
            // ((l1 op l2) op l3) op l4, which is operators + 1 literals.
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
            // Subtracting each weight in turn picks a branch: negation with probability 0.15, an
            // associative chain 0.5, IFTHEN 0.2, and IFF the remaining 0.15.
            r -= 0.15f;
            if (r < 0) {
                // Negation counts against the operator budget, so the inner formula gets one
                // operator fewer.
                return randomFormulaForTranslation(operators - 1).negate();
            }
            r -= 0.5f;
            if (r < 0)
                return randomFormulaForTranslationAssociative(operators);
            // random(operators - 1) lies in [0, operators - 1), so n runs from 0 to operators - 2
            // and the right side always gets at least one operator. For operators = 4, n is 0, 1
            // or 2 and the right side gets 3, 2 or 1. For operators = 1, random(0) is 0 and both
            // sides are literals.
            int n = parseInt(random(operators - 1));
            Formula f = new Formula(opIFF, -1, new Formula[]{randomFormulaForTranslationAssociative(n), randomFormulaForTranslationAssociative(operators - 1 - n)});
            r -= 0.2f;
            if (r < 0)
                f.op = opIFTHEN;
            return f;
        }
    }

    class Proof extends State {
        State old;
        String id;
        Formula target;
        String hint;
        String lesson;

        Button buttonDone, buttonUndo, buttonHelp, buttonHint;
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

        List<Line> lines;
        MyFormulaEditor fe;
        int curline;
        Button curOperator;
        int offset;
        boolean changed;

        class ExistsIntro extends SelectSentenceCore {
            Proof p;
            ExistsIntro (Proof p_) {
                super(p_, p_.lines.get(Proof.this.curline).f, opEXISTS);
                p = p_;
            }
            public State click (float x, float y) {
                State r = super.click(x, y);
                // The proof comes back only when the selection was confirmed; the chosen constant
                // and variable then go on to the substitution step.
                if (r == p)
                    return new ExistsIntroSubst(p,
                                                new Formula(opIndConst, value.get(buttons.get(0)[selected[0]]).intValue()),
                                                new Formula(opIndVar, value.get(buttons.get(1)[selected[1]]).intValue()));
                else
                    return r;
            }

        }

        class IdentityElim extends ReplaceSome {
           int[] lines;
             IdentityElim (Proof p_, Formula f, Formula fo, Formula fn, int[] lines_) {
                 super(p_, f, fo, fn);
                 lines = lines_;
             }
             public State click (float x, float y) {
                 State r = super.click(x, y);
                 // The new line is added only when the replacement finishes back in the proof, and
                 // it cites both lines.
                 if (r == p)
                     p.addLine(lines, new int[]{}, new int[]{}, f, "$=$E");
                 return r;
             }
        }

        public State click (float x, float y) {
            Button b = find(x, y);
            // Help mode lasts one click. It is cleared first, and a button without a help entry
            // falls through to redraw and stay.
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
                if (b == buttonHelp) {
                    setOperator(b);
                    setCurline(-1);
                    return new Message(this, "Hilfe",
                               "W\u00e4hle Hilfe nochmal um allgemeine Hilfe zum Kalk\u00fcl nat\u00fcrlichen Schlie\u00dfens zu erhalten. "+
                               "W\u00e4hle eine Schaltfl\u00e4che f\u00fcr Regeln um Hilfe zu dieser Regel zu erhalten.", new String[]
                               {"zur\u00fcck"});
                } else if (b == buttonDone) {
                    // With no lines or no changes since the last check, Done leaves straight for
                    // old. A proof with no target asks for confirmation instead of checking.
                    if (!lines.isEmpty() && changed)
                        if (target == null)
                            return new Message(this, "Abbrechen?", "", new String[]{"zur Aufgabe", "zum Men\u00fc"});
                        else {
                            String error = checkProof();
                            if (error == null) {
                                // The free-proof entry has an empty id and is never recorded as
                                // solved.
                                if (id != null && !id.equals(""))
                                    config.setSolved(id);
                                // Clearing changed lets a second Done leave without checking
                                // again.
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
                    if (lines.isEmpty()) {
                        soundDing.play();
                        return this;
                    } else {
                        setChanged(true);
                        lines.remove(lines.size() - 1);
                        // This keeps the last 14 lines in view: 20 remaining lines give offset 6.
                        offset = max(0, lines.size() - 14);
                        setOperator(null);
                        setCurline(-1);
                    }
                } else if (b == buttonA) {
                    fe.setOrMode(null);
                    return fe;
                } else if (b == buttonIMPE || b == buttonIMPI || b == buttonNOTE || b == buttonNOTI || b == buttonANDE || b == buttonANDI || b == buttonORE || b == buttonORI || b == buttonFORALLE || b == buttonFORALLI || b == buttonEXISTSE || b == buttonEXISTSI || b == buttonIdentityE) {
                    // Every rule here needs a selected line it applies to. NOTE and NOTI act at
                    // once; ANDE, FORALLE, FORALLI and EXISTSI open their own states; ORI opens
                    // the editor. The rest arm curOperator and wait for a second line to be
                    // clicked.
                    if (curline == -1 || !canApply(b, lines.get(curline))) {
                        soundDing.play();
                        return this;
                    } else if (b == buttonNOTE) {
                        // This takes the operand of the operand of the selected line and cites
                        // only that line.
                        addLine(new int[]{curline}, new int[]{}, new int[]{},
                                lines.get(curline).f.get(0).get(0), b.label);
                    } else if (b == buttonNOTI) {
                        addLine(new int[]{curline}, new int[]{}, new int[]{},
                                lines.get(curline).f.get(0).negate(), b.label);
                    } else if (b == buttonANDE) {
                        return new AndElim(this);
                    } else if (b == buttonORI) {
                        fe.setOrMode(lines.get(curline).f);
                        return fe;
                    } else if (b == buttonFORALLE) {
                        return new ForallElim(this);
                    } else if (b == buttonFORALLI) {
                        // The constructor can throw when the selected line offers no usable
                        // choice, and that is reported like any other refused rule.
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
                        setOperator(b);
                    }
                } else if (b == buttonIdentityI) {
                    return new IdentityIntro(this);
                } else if (0.0f <= x && x < 24.5f &&
                           2.0f <= y && y < min(2 - offset + lines.size(), 16)) {
                    int line = parseInt(y) - 2 + offset;
                    if (curOperator == buttonIMPE) {
                        Formula f = lines.get(curline).f;
                        Formula f0 = f.get(0);
                        Formula f1 = f.get(1);
                        // The clicked line must equal the antecedent of the selected implication;
                        // the consequent is then added.
                        if (!f0.equals(lines.get(line).f)) {
                            soundDing.play();
                            return this;
                        } else
                            addLine(new int[]{curline, line},
                                    new int[]{},
                                    new int[]{},
                                    f1, curOperator.label);
                    } else if (curOperator == buttonIMPI) {
                        // The selected line becomes the antecedent and the clicked line the
                        // consequent. Unlike the other rules, curline goes in the third list, not
                        // the first.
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
                        Formula f = lines.get(curline).f;
                        Formula sf0 = f.get(0);
                        Formula sf1 = f.get(1);
                        Formula lf = lines.get(line).f;
                        // The clicked line must be the negation of one disjunct, and the result is
                        // the other disjunct. sf0 is tested first, so if both match, sf1 is
                        // produced.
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
                        Formula f = lines.get(curline).f;
                        Formula sf0 = f.get(0);
                        Formula sf1 = f.get(1);
                        Formula lf = lines.get(line).f;
                        if (lf.op != opIFTHEN) {
                            soundDing.play();
                            return this;
                        }
                        int i = 0;
                        // This searches for the lowest constant index i whose three-argument
                        // Formula, built from the antecedent, constant i and sf0, equals sf1. If
                        // no index matches, the rule is refused.
                        while (i != numMarks(opIndConst) &&
                               !sf1.equals(new Formula(lf.get(0),
                                                       new Formula(opIndConst, i),
                                                       sf0)))
                            ++i;
                        if (i == numMarks(opIndConst)) {
                            soundDing.play();
                            return this;
                        }
                        // The chosen constant must not occur in the consequent or in any line the
                        // clicked line depends on; otherwise the rule is refused.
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
                        // Unlike the other two-line rules, curOperator stays set here.
                        redraw();
                        return this;
                    } else if (curOperator == buttonIdentityE) {
                        try {
                            Formula f = lines.get(curline).f;
                            return new IdentityElim(this, lines.get(line).f, f.get(0), f.get(1), new int[]{curline, line});
                        } catch (Exception e) {
                            soundDing.play();
                            return this;
                        }
                    } else {
                        setCurline(line);
                    }
                } else {
                    // A click outside buttons and lines clears both the operator and the
                    // selection.
                    setOperator(null);
                    setCurline(-1);
                }
            }
            redraw();
            return this;
        }

        float lastX, lastY;

        public void moved (float x, float y) {
            this.lastX = x;
            this.lastY = y;
        }

        public void drag (float x, float y) {
            // Each step of more than one unit scrolls one line; dragging down shows earlier lines.
            // lastY moves only when a step is taken, so slow drags accumulate. min comes before
            // max, so offset stays 0 with 14 lines or fewer.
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
            // At most one button is marked as the armed operator at a time.
            if (curOperator != null)
                curOperator.mark = false;
            curOperator = b;
            if (curOperator != null)
                curOperator.mark = true;
        }

        // enables only the buttons whose rule applies to the selected line
        public void setCurline (int line) {
            curline = line;
            // With no selection, canApply receives null.
            for (Button bb : buttons)
                bb.enabled = canApply(bb, curline == -1 ? null : lines.get(curline));
        }

        public State feedback (int x) {
            // Answer 1 leaves the proof for old; any other answer stays.
            if (x == 1)
                return old;
            return this;
        }

    }

}

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.data.IntList;
import processing.sound.SoundFile;

public class gameoflogic extends PApplet {

    final int BLACK = color(0);
    final int GRAY = color(231);
    final int RED = color(255, 207, 207);
    final int BLUE = color(207, 207, 255);

    Config config;
    SoundFile soundWin;
    SoundFile soundDing;

    class State {
        List<Button> buttons = new ArrayList<Button>();

        public void paint() {
            for (Button b : buttons) b.paint();
        }

        public Button find(float x, float y) {
            for (Button b : buttons) if (b.inside(x, y)) return b;
            return null;
        }

        public void drag   (float x, float y) {}
        public State click (float x, float y) { return this; }
        public State key   (char c)           { return this; }
        public State feedback(int b)          { return this; }
    }

    static final Operator opIndConst = new Operator('a');
    static final Operator opIdentity = new Operator('=');
    static final Operator opNOT      = new Operator('-');
    static final Operator opFORALL   = new Operator('A');
    static final Operator opEXISTS   = new Operator('E');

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

    static class Range {
        String name;
        int min, max, value;

        Range(String name, int min, int max, int value) {
            this.name = name;
            this.min = min;
            this.max = max;
            this.value = value;
        }
    }

    class TruthTree extends State {
        class Node {
            Formula formula;
            Node parent;
            List<Node> children = new ArrayList<Node>();
            /**
             * Closed is the literal above this node that it was closed against, and step is the
             * step that expanded or closed it. Both stay 0 or null while untouched.
             */
            Node closed = null;
            int closing = 0; // number of nodes closed against this one
            int step = 0;
            /**
             * The step that created this node, 0 for the initial formulas.
             */
            int made = 0;
            String rule = ""; // rule applied at this node
            float x = 0, w = 32;

            Node(Formula formula, Node parent) {
                this.formula = formula;
                this.parent = parent;
                if (parent != null) parent.children.add(this);
            }

            /**
             * Rows of formulas are separate branches, and each row is chained below every open
             * leaf. A node closed here receives nothing. The width is split evenly, so a 32-wide
             * leaf with two rows gets two children of width 16 at x and x+16.
             */
            public void extend(Formula[][] formulas, int made) {
                if (closed != null) return;
                if (children.isEmpty()) {
                    float x = this.x, w = this.w / formulas.length;
                    for (Formula[] i : formulas) {
                        Node n = this;
                        for (Formula j : i) {
                            n = new Node(j, n);
                            // Tagging with the step lets undo(step) remove exactly these nodes.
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

            public boolean execute(int n, String type) {
                if (type.equals("S") || type.equals("NS")) return false;
                Formula sf = formula;
                Formula[][] f = null;

                // A leading negation is dropped, so the rule name must say whether the formula was
                // negated.
                if (sf.op == opNOT) sf = sf.get(0);
                if (sf.subformulas.length == 1) {
                    if (type.equals("DN")) f = new Formula[][] {{ sf.get(0) }};
                }
                else if (sf.isQuantification()) {
                    if (type.equals("E") || type.equals("NA")) {
                        Set<Integer> l = new TreeSet<Integer>();

                        // Collects the constants on the path above, then those in this node and
                        // its whole subtree, because moreTerminals also visits other branches.
                        for (Node i = parent; i != null; i = i.parent)
                            i.formula.allTerminals(opIndConst, l);
                        moreTerminals(l);
                        // The new constant gets index l.size(), the number of constants collected;
                        // with constants {0, 1} the instance uses 2.
                        f = new Formula[][] {{
                            new Formula(sf.get(1), sf.get(0),
                                        new Formula(opIndConst, l.size()))}};
                        if (type.equals("NA")) f[0][0] = f[0][0].negate();
                    }
                    else if (type.equals("A") || type.equals("NE")) {
                        Set<Integer> l = new TreeSet<Integer>();

                        for (Node i = parent; i != null; i = i.parent)
                            i.formula.allTerminals(opIndConst, l);
                        moreTerminals(l);
                        // With no constants yet, the formula is instantiated with constant 0
                        // alone.
                        if (l.isEmpty()) l.add(0);
                        // One branch with one instance per index 0 to l.size()-1; with {0, 1} that
                        // gives two formulas on the same branch.
                        f = new Formula[1][l.size()];
                        for (int i = 0; i != l.size(); ++i) {
                            f[0][i] =
                                new Formula(sf.get(1), sf.get(0),
                                            new Formula(opIndConst, i));
                            if (type.equals("NE")) f[0][i] = f[0][i].negate();
                        }
                    }
                }
                else if (sf.subformulas.length == 2) {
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
                if (f != null) {
                    // Results are hung under every open leaf below this node, and the node records
                    // the step and rule, which incorrect() checks later.
                    extend(f, n);
                    step = n;
                    rule = type;
                }
                return f != null;
            }

            public void moreTerminals(Set<Integer> l) {
                formula.allTerminals(opIndConst, l);
                for (Node c : children) c.moreTerminals(l);
            }

            public void undo(int step) {
                if (this.step == step) {
                    rule = "";
                    // The partner literal loses one of its closing counts, keeping closing equal
                    // to the number of nodes that currently close against it.
                    if (closed != null) --closed.closing;
                    closed = null;
                    this.step = 0;
                }
                // Walks backwards so removing a child does not shift the indices still to be
                // visited; the remaining children are then undone recursively.
                for (int i = children.size(); i > 0; --i)
                    if (children.get(i - 1).made == step) children.remove(i - 1);
                for (Node c : children) c.undo(step);
            }

            public boolean findUpwards(Node n) {
                for (Node p = this; p != null; p = p.parent) if (p == n) return true;
                return false;
            }

            public boolean isClosed() {
                return parentCloses() || subtreeCloses();
            }

            private boolean parentCloses() {
                for (Node p = parent; p != null; p = p.parent)
                    if (p.closed != null) return true;
                return false;
            }

            private boolean subtreeCloses() {
                if (closed != null) return true;
                // A leaf that is not closed itself counts as open.
                for (Node c : children) if (!c.isClosed()) return false;
                return !children.isEmpty();
            }

            /**
             * Collects steps in depth-first order, so the first entry shown to the player need not
             * be the lowest step. A closed literal is wrong unless its partner is its negation on
             * its own path. An expansion is wrong unless the rule matches tableauType.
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
             * Returns, in depth-first order, the first open node still needing work: a literal
             * whose negation lies above it but which was never closed, or a non-literal never
             * expanded.
             */
            public Node unfinished() {
                if (isClosed()) return null;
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

        State old;
        Node root;
        Node curNode;
        Integer step = 0;
        int difficulty;
        String id;
        String lesson;
        Button buttonDone = new Button("Fertig",27.5f, 15, 4.5f, 2);
        Button buttonUndo = new Button("⌫",    25,   15, 2,   2);

        TruthTree(State old, boolean propositional, Formula[] formulas,
                  int difficulty, String id, String lesson) {
            this.old = old;
            root = new Node(formulas[0], null);
            // The first formula becomes the root and the rest form a single chain below it with
            // made 0, so undo never removes them.
            Formula[][] f = { new Formula[formulas.length - 1] };
            for (int i = 1; i != formulas.length; ++i)
                f[0][i - 1] = formulas[i];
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

        public void paint(Node n, float y, boolean open) {
            noStroke();
            if (n == curNode) fill(RED);
            else if (n.closed != null) fill(BLUE);
            else fill(GRAY);
            rect(n.x + 0.04f, y + 0.04f, n.w - 0.08f, 0.92f);
            if (n.closed != null) {
                int d = 0;
                // Passing open=false down makes every leaf below a closed node draw the cross.
                open = false;
                // d counts the rows from this node up to its partner, so the blue mark is drawn in
                // this column at the partner's row.
                for (Node c = n; c != n.closed; c = c.parent) ++d;
                fill(BLUE);
                rect(n.x + 0.04f, y - d + 0.04f, n.w - 0.08f, 0.92f);
            }
            for (Node c : n.children) paint(c, y + 1, open);
            // step number and rule name are shown as superscripts
            String tl1 = n.step > 0 ? ("" + n.step) : "";
            String tl = "";
            for (int i = 0; i != tl1.length(); ++i)
                tl += "⁰¹²³⁴⁵⁶⁷⁸⁹".charAt((int)tl1.charAt(i) - 48);
            String s   = formatFormula(n.formula);
            String tr1 = n.rule;
            String tr  = "";
            for (int i = 0; i != tr1.length(); ++i)
                tr += "\u1d2c\u1d2eC\u1d30\u1d31F\u1d33\u1d34\u1d35\u1d36\u1d37\u1d38\u1d39\u1d3a\u1d3c\u1d3eQ\u1d3fS\u1d40\u1d41V\u1d42XYZ".charAt((int)tr1.charAt(i) - 65);

            fill(BLACK);
            // If the full line does not fit the node, the selected node shows "*" and prints its
            // text at a fixed spot; other nodes show "!".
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
         * y is relative to node n, and each level down subtracts one row.
         */
        public Node inside(Node n, float x, float y) {
            if (n.x <= x && x < n.x + n.w && 0 <= y && y < 1) return n;
            for (Node c : n.children) {
                Node r = inside(c, x, y - 1);
                if (r != null) return r;
            }
            return null;
        }

        public void setCurNode(Node n) {
            curNode = n;
            if (difficulty == 0) {
                // Starts at 2 because buttonDone and buttonUndo were added first. At difficulty 0
                // only the button matching the selected formula's rule is enabled.
                for (int i = 2; i != buttons.size(); ++i)
                    buttons.get(i).enabled =
                        curNode != null
                        && buttons.get(i).label.equals(tableauType(curNode.formula));
            }
        }

        public State click(float x, float y) {
            Button curButton = find(x, y);
            if (curButton != null) {
                if (curButton == buttonDone) {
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
                            // Problems started with an empty id, such as random or self-entered
                            // formulas, are never recorded as solved.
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
                    if (step == 0) {
                        soundDing.play();
                        return this;
                    }
                    // Undoes the current step, then decrements the counter.
                    root.undo(step--);
                    setCurNode(null);
                    buttonUndo.enabled = step > 0;
                } else if (curNode != null) {
                    // A node that is already expanded or lies on a closed branch is refused. Below
                    // difficulty 2 the rule must also match. At difficulty 2 a wrong rule is only
                    // reported when "Fertig" is pressed.
                    if (curNode.step > 0 || curNode.parentCloses()
                        || (difficulty < 2
                            && !curButton.label.equals(tableauType(curNode.formula)))) {
                        soundDing.play();
                        return this;
                    }
                    // The counter only advances on success, so step numbers stay consecutive.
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
         * Button 1 returns to the state this tree was opened from; any other button stays here.
         */
        public State feedback(int b) { return b == 1 ? old : this; }
    }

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
            // With no info text given, the formula itself is shown.
            if (this.infos.length == 0) this.infos = new String[] {gameoflogic.this.formatFormula(f)};
        }

        public State run(State old) {
            return new TruthTree(old, propositional, new Formula[] {f}, difficulty, id, lesson);
        }
    }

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
                    // Any state other than old is passed on unchanged; old triggers building a new
                    // formula.
                    if (s != old) return s;
                    Formula f;
                    do {
                        // At least one operator fewer than the letter or constant count is used;
                        // with 5 of them and 2 operators chosen, make receives 4.
                        f = make(propositional, false, ranges[2].value,
                                 max(ranges[2].value - 1, ranges[1].value));
                    } while (!f.allTerminals(opIdentity).isEmpty());
                    // Difficulty comes from the range 1 to 2, so random trees never run at
                    // difficulty 0.
                    return new TruthTree(old, propositional, new Formula[] {f}, ranges[0].value, "", "");
                }
             };
        }
    }

    class FormulaEditorTruthTree extends FormulaEditor {
        FormulaEditorTruthTree(State old, boolean propositional) {
            super(old, propositional, false, false);
        }

        public State click(float x, float y) {
            State s = super.click(x, y);
            if (s == old && get() != null) {
                // Self-entered formulas always run at difficulty 2.
                return new TruthTree(old, propositional,
                                     new Formula[] {get()}, 2, "", "");
            }
            return s;
        }
    }

    class ProblemTruthTreeSelect extends Problem {
        FormulaEditorTruthTree fe;

        ProblemTruthTreeSelect(boolean propositional) {
            super("", new String[] {propositional? "truth_tree_expand" : "truth_tree_tut_quant"},
                  "W", new String[] {"Formel für Tableau wählen"});
            fe = new FormulaEditorTruthTree(null, propositional);
        }

        public State run(State old) {
            // The same editor instance is reused, so only its return target is updated on each
            // run.
            fe.old = old;
            return fe;
        }
    }
}

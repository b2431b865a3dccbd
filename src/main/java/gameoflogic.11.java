import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;

public class gameoflogic extends PApplet {

  class State {
    List<Button> buttons = new ArrayList();

    public void paint() { 
      for (Button b : buttons)   b.paint();
    }
    public Button find(float x, float y) {
      for (Button b : buttons)   
        if (b.inside(x, y)) return b;
      return null;
    }
    public void drag(float x, float y) { }
    /**
     * Returning this keeps the current state, and another State switches to it.
     */
    public State click(float x, float y) { return this; }
    public State key(char code) { return this; }
    public State feedback(int x) { return this; }
  }



  // Syntax
  static final class Operator {
    char transition;
    Operator(char transition) {
      this.transition = transition;
      // Each Operator registers itself under its transition character, so each character below is
      // a distinct key.
      gameoflogic.operatorLookup.put(transition, this);
    }
  }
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
  static final Operator opFORALL = new Operator('A');
  static final Operator opEXISTS = new Operator('E');
  static final Operator opIOTA = new Operator('i');  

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
      // Formulas count as equal when their printouts match. Any one solution is enough, and an
      // empty solution list never matches.
      for (Formula s : solutions)
        correct |= formatFormula(f, brackets).equals(formatFormula(s, brackets));
      return correct;
    }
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
    abstract public State run(State old);
  }


  static final Map<Operator, String[][]> connectors = initConnectors();

  public Formula randVar(List<Formula> canUse) {
    // r falls in [0, canUse.size() + numMarks(opIndConst)). Values below the list size pick a
    // bound variable; the rest become a constant. For example, with 1 variable and 5 constants, r
    // = 3 gives constant 2.
    int r = PApplet.parseInt(random(canUse.size() + numMarks(opIndConst)));
    return (r < canUse.size()) ? canUse.get(r) : new Formula(opIndConst, r - canUse.size());
  }

  public Formula randomLiteral(List<Formula> mustUse, List<Formula> canUse) {
    Formula f;
    
    // Two required terms fit only into a binary relation, so that case always takes this branch.
    if (mustUse.size() == 2 || random(2) < 1) {
      f = new Formula(opRelation, PApplet.parseInt(
      random(numMarks(opRelation))), new Formula[] {
        randVar(canUse), randVar(canUse)
      } );
      if (!mustUse.isEmpty()) {
        // The first required term lands in a random slot, and a second one takes the other slot.
        int r = PApplet.parseInt(random(2));
        f.subformulas[r] = mustUse.get(0);
        if (mustUse.size() == 2) f.subformulas[1 - r] = mustUse.get(1);
      }
      // About a third of relations become identities, which carry no index (value -1).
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
    // quantifier spends one operator, so its body gets operators - 1.
    if (operators > 0 && random(4) < 1)
      return randomQuantification(operators - 1, mustUse, canUse);
    
    Formula f = randomLiteral(mustUse, canUse);
    // This mutates the caller's list. With several required terms, the first one is consumed once
    // it has been used. A single required term stays, so every literal of the chain mentions it.
    if (mustUse.size() > 1) mustUse.remove(mustUse.get(0));
    // Each new literal goes on the left and the chain built so far on the right. With 0 operators
    // the result is one literal.
    for (int i = 0; i != operators; i++)
      f = new Formula(op, -1, new Formula[] {
        randomLiteral(mustUse, canUse), f
      }
      );
    return f;
  }

  public static boolean contains(List<Formula> l, Formula x) {
    for (Formula f : l)
      if (f.equals(x)) return true;
    return false;
  }
  
  public Formula randomQuantification(int operators, List<Formula> mustUse, List<Formula> canUse) {
    Formula f = new Formula(opIndVar, 0);
    // The lowest variable index not yet bound, so nested quantifiers bind x0, x1, ... in turn.
    while (contains(canUse, f))
      f.value++;
    // Copies, so the caller's lists stay untouched. The new variable is required, which makes the
    // body mention it.
    List<Formula> nMustUse = new ArrayList(mustUse), nCanUse = new ArrayList(canUse);
    nMustUse.add(f);
    nCanUse.add(f);
    Formula sf;
    if (operators > 1 && random(3) < 1) {
      // The conditional costs one operator, and the rest is split between its two sides. For
      // example, with operators = 4, n is 0 to 2 and the consequent gets 3 - n. Both chains share
      // nMustUse, so the consequent sees what the antecedent removed.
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
    // Rejection sampling. It needs k <= n, otherwise it never ends. k = 0 gives an empty array.
    int[] r = new int[k];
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

  class TranslationScheme {
    Map<Integer, Formula> sentences;  
    Map<Integer, String> names;
    Map<Integer, String[]> predicates;
    Map<Integer, String[]> relations;
    public String evaluate(Formula f) {
      String r = evaluate(f, "", '-');
      // '-' is neither '<' nor '>', so the top level uses subject-verb-rest order.
      return r.substring(0, 1).toUpperCase() + r.substring(1) + ".";
    }
    /**
     * s holds clause, subject, verb, object and rest. '<' puts the verb first, '>' puts it last,
     * and anything else gives subject-verb-rest. For example, {"dass", "Adam", "ist", "", "alt"}
     * with '>' gives "dass Adam alt ist". A clause starting with "*" goes in front of the tail
     * instead of the front.
     */
    private String reorder(String[] s, char order) {
      String[] x = new String[] {
        s[1], s[2], trim(s[3] + " " + s[4])
      };
      if (s[0].startsWith("*"))
        x[2] = trim(s[0].substring(1) + " " + x[2]);
      String t;
      if (order == '<')
        t = trim(x[1] + " " + trim(x[0] + " " + x[2]));
      else if (order == '>')
        t = trim(x[0] + " " + trim(x[2] + " " + x[1]));
      else
        t = trim(x[0] + " " + trim(x[1] + " " + x[2]));
      if (!s[0].startsWith("*"))
        t = trim(s[0] + " " + t);
      return t;
    }
    private String evaluateLiteral(Formula f, String clause, char order) {
      // A negated literal is handled by adding "nicht" to the rest, not by a separate clause.
      Formula fpos = (f.op != opNOT) ? f : f.get(0);
      if (fpos.op == opSentence) {
        Formula x = sentences.get(fpos.value);
        // Sentence letters are expanded to their stored formula, with the negation pushed onto it.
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
          // Same term on both sides is rendered reflexively.
          if (sf0.equals(sf1)) n1 = "sich selbst";
          s = new String[] {
            clause, n0, x[0], x[1].equals("") ? n1 : "", x[1].equals("") ? "" : (x[1] + " " + n1)
          };
        }
        if (f.op == opNOT) s[4] = trim("nicht " + s[4]);
        return reorder(s, order);
      } else 
        return null;
    }
    private String evaluate(Formula f, String clause, char order) {
      if (f.isLiteral()) return evaluateLiteral(f, clause, order);
      Formula fpos = (f.op != opNOT) ? f : f.get(0);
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
        return reorder(new String[] {
          clause, "es", "ist", "", "nicht der Fall"
        }, order) + ", dass " + evaluate(f.get(0), "", '>');
      } else {
        String[][] t = connectors.get(f.op);
        String[] x;
        // When a clause word is already pending, only connector rows with an empty first clause
        // are accepted, so the table must contain such a row. The second and fourth entries pick
        // the word order of each side; empty keeps the caller's.
        do { x = t[PApplet.parseInt(random(t.length))]; } while (!clause.equals("") && !x[0].equals(""));
        x[0] = trim(clause + " " + x[0]);
        return evaluate(f.get(0), x[0], x[1].equals("") ? order : x[1].charAt(0)) 
          + ", " + evaluate(f.get(1), x[2], x[3].equals("") ? order : x[3].charAt(0));
      }
    }
  }  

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

  public TranslationScheme randomTranslationScheme(int numNames, int numPredicates, int numRelations) {
    TranslationScheme t = new TranslationScheme();
    t.names = new HashMap();
    // Distinct names keyed 0 to numNames - 1. numNames can be at most the number of proper names.
    int[] x = randomUnique(numNames, properNames.length);
    for (int i = 0; i != numNames; i++)   
      t.names.put(i, properNames[x[i]]);

    t.predicates = new HashMap();
    // One pool of adjectives and intransitive verbs. Indices below adjectives.length use "ist"
    // plus the adjective; the rest are verbs with an empty complement.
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

    // Sentences 0 and 1 use predicates 0 and 1 on constants 0 and 1. Sentences 2 to 4 use
    // relations 0 to 2 on constant i. These need at least 2 predicates, 3 relations and 5 names.
    t.sentences = new HashMap();
    for (int i = 0; i != 2; i++)
      t.sentences.put(i, new Formula(opPredicate, i, new Formula[] {
            new Formula(opIndConst, i)
          }
          ));
    for (int i = 2; i != 5; i++)
      t.sentences.put(i, new Formula(opRelation, i - 2, new Formula[] {
            new Formula(opIndConst, i), new Formula(opIndConst, PApplet.parseInt(random(numNames)))
          }
          ));


    return t;
  }


  class SyntaxTaskVariants extends SyntaxTask {
    SyntaxTaskVariants(String task, boolean brackets, Formula[] solutions) {
      super(task, brackets, solutions);
      // This replaces the entries of the passed array. Solutions and answers go through the same
      // normalizeQuantification before comparison.
      for (int i = 0; i != solutions.length; i++)   
        solutions[i] = solutions[i].normalizeQuantification();
    }
    @Override public boolean check(Formula f) {
      return super.check(f.normalizeQuantification());
    }
  }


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
    @Override public State run(State old) {
      String base = "";
      // These sizes meet what the fixed sentences 0 to 4 require.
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
        for (int i = 0; i != 15; i++) { 
          // Difficulty grows with i: tasks 0-2 get 0 operators, 3-7 get 1, 8-12 get 2, and 13-14
          // get 3.
          Formula f = randomFormulaForTranslation((2 + i) / 5);
          tasks[i] = new SyntaxTaskVariants(base + "'" + t.evaluate(f) + "'", false, new Formula[] { 
            f
          } 
          );
        }
      } else {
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
          // Five tasks each with 0, 1 and 2 operators.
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

}

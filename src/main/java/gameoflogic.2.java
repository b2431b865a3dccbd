import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
  PFont nFont;
  final int BLACK = color(0);
  
  
  Config config;
  JSONObject translations;

  class State {
    List<Button> buttons;
    State() { // Default constructor
      buttons = new ArrayList<Button>();
    }

    public void paint() { // Default paint method
      for(Button b: buttons) b.paint();
    }

    public Button find(float x, float y) { // Find the button the user clicked
      for(Button b: buttons) if(b.inside( x, y )) return b; // Iterates over every button and find which button contains the coordinates (x,y)
      return null;
    }

    public void drag(float x, float y) {} // Default drag method

    public State click(float x, float y) { return this; } // Default click method

    public State key(char code) { return this; } // Default key method

    public State feedback(int x) { return this; } // Default feedback method
  }
  
  class ConfigEdit extends State {
    State old;
    Button buttonBig;
    Button buttonSmall;
    Button buttonSave;
    Button buttonDone;
    boolean useNAND, useNOR, useIF, useXOR, useSmall;

    public String makeLabel(char[] values) {
      String s = ""+values[0];
      for (int i = 1; i != values.length; i++) s += "/"+values[i];
      return s; // e.g. "0/1"
    }

    class MarkButton extends Button {
      Operator[] ops;
      char[] values;
      MarkButton(Operator[] ops, char[] values, float x, float y) {
        super(makeLabel(values), x, y, 2, 2); //See the Button class
        this.ops = ops;
        this.values = values;
      }
    }

    public void addButtons(Operator[] ops, char[][] marks, float x, float y) {// the row of buttons is laid out to the left of x
      for (int i = 0; i != marks.length; i++) {
        buttons.add(new MarkButton(ops, marks[i], x+.5f+(i-marks.length)*2.5f, y));
      }
    }

    ConfigEdit(State old) {
      buttonBig = new Button("", 6, 15, 4.5f, 2);
      buttonSmall = new Button("", 11, 15, 4.5f, 2);
      buttonSave = new Button(translations.getString("buttonSave"), 17.5f, 15, 7, 2);
      buttonDone = new Button(translations.getString("buttonAbort"), 25, 15, 7, 2);
      this.old = old;

      addButtons(new Operator[]{ opTrue, opFalse }, new char[][]{ }, 15.5f, 0);
      addButtons(new Operator[]{ opFORALL, opEXISTS }, new char[][]{ }, 32, 0);
      addButtons(new Operator[]{ opAND, }, new char[][]{ }, 15.5f, 2.5f);
      addButtons(new Operator[]{ opOR, }, new char[][]{ }, 15.5f, 5);
      addButtons(new Operator[]{ opIFTHEN, }, new char[][]{ }, 15.5f, 7.5f);
      addButtons(new Operator[]{ opIFF, }, new char[][]{ }, 15.5f, 10);
      addButtons(new Operator[]{ opNOT, }, new char[][]{ }, 15.5f, 12.5f);
      addButtons(new Operator[]{ opNAND, }, new char[][]{ }, 32, 2.5f);
      addButtons(new Operator[]{ opNOR, }, new char[][]{ }, 32, 5);
      addButtons(new Operator[]{ opIF, }, new char[][]{ }, 32, 7.5f);
      addButtons(new Operator[]{ opXOR, }, new char[][]{ }, 32, 10);

      buttons.add(buttonBig);
      buttons.add(buttonSmall);
      buttons.add(buttonSave);
      buttons.add(buttonDone);

      useNAND = config.getUse(opNAND);
      useNOR  = config.getUse(opNOR);
      useIF   = config.getUse(opIF);
      useXOR  = config.getUse(opXOR);
      useSmall = config.getUse(opSentence);

      updateButtons();
    }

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
      textAlign(PApplet.LEFT);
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

      textAlign(PApplet.CENTER | PApplet.CENTER);
      myText(useNAND ? "" : "", 17, 3);
      myText(useNOR ? "" : "", 17, 5.5f);
      myText(useIF ? "" : "", 17, 8);
      myText(useXOR ? "" : "", 17, 10.5f);

      super.paint();
    }

    @Override
    public State click(float x, float y) {
      Button b=find(x, y);
      if (b == buttonBig) { useSmall = false; updateButtons(); }
      if (b == buttonSmall) { useSmall = true; updateButtons(); }
      if (b == buttonDone) { config.loadMarks(); updateButtons(); return old; }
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
      if (b!=null && b instanceof MarkButton) {
        MarkButton m = (MarkButton)b;
        for (int i = 0; i != m.ops.length; i++) {
          config.marks.put(m.ops[i], ""+m.values[i]);
        }
        updateButtons();
      }

      if(16.5f <= x && x < 18 && 2.5f <= y && y < 4.5f) useNAND = !useNAND;
      if(16.5f <= x && x < 18 && 5 <= y && y < 7) useNOR = !useNOR;
      if(16.5f <= x && x < 18 && 7.5f <= y && y < 9.5f) useIF = !useIF;
      if(16.5f <= x && x < 18 && 10 <= y && y < 12) useXOR = !useXOR;

      redraw();

      return this;
    }
  }

  


  
  // Maps each operator character to its Operator
  
  static Map<Character,Operator> operatorLookup = new HashMap<Character,Operator>();
  
  static final class Operator {
    char transition; // the character identifying the operator, e.g. & or v
    Operator(char transition) {
      this.transition = transition;
      operatorLookup.put(transition, this);
    }
  }
  
  static final Operator opNIL      = new Operator(' '); 
  static final Operator opTrue     = new Operator('T');
  static final Operator opFalse    = new Operator('F'); // = \bot
  static final Operator opIndConst = new Operator('a');
  static final Operator opIndVar   = new Operator('x');
  static final Operator opIdentity = new Operator('=');
  static final Operator opPredicate = new Operator('P');
  static final Operator opRelation  = new Operator('R');
  static final Operator opSentence  = new Operator('p'); // truth-functional constants
  static final Operator opNOT      = new Operator('-');
  static final Operator opAND      = new Operator('&');
  static final Operator opOR       = new Operator('v');
  static final Operator opIFTHEN   = new Operator('>');
  static final Operator opIF       = new Operator('<');
  static final Operator opIFF      = new Operator('#');
  static final Operator opXOR      = new Operator('+');
  static final Operator opNAND     = new Operator('^');
  static final Operator opNOR      = new Operator('_');
  static final Operator opFORALL   = new Operator('A');
  static final Operator opEXISTS   = new Operator('E');
  static final Operator opIOTA     = new Operator('i');
  
  static final Operator opIndConstM = new Operator('b');
  static final Operator opIndVarM   = new Operator('c');
  static final Operator opPredicateM = new Operator('B');
  static final Operator opRelationM  = new Operator('C');
  static final Operator opSentenceM  = new Operator('S');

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
    String m = config.get(op);
    String result = "";
    for(int value = id/m.length(); value > 0; value/=10) {
      result = PApplet.parseChar(8320+value%10) + result;
    }
    return m.charAt(id%m.length()) + result;
  }
  
  static HashMap<Operator,String> signatures = new HashMap<Operator,String>();
  static HashMap<Operator,Format> formats = new HashMap<Operator,Format>();
  
  HashMap<Operator,String> guides;
  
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
  
  public static void declareOperators() {
  // Special operators:
    declareOperator(opIndConst, "", 0, false);
    declareOperator(opIndConstM, "", 0, false);
    declareOperator(opIndVar, "", 0, false);
    declareOperator(opIndVarM, "", 0, false);
    declareOperator(opIOTA, "", 0, false);
    declareOperator(opPredicate, "", 0, false);
    declareOperator(opPredicateM, "", 0, false);
    declareOperator(opRelation, "", 0, false);
    declareOperator(opRelationM, "", 0, false);
    
  // Equality of ind.Terms (=):
    declareOperator(opIdentity, "", 1, false);
    
  // First-Order Logic (Quantification):
    declareOperator(opFORALL, "", 0, true);
    declareOperator(opEXISTS, "", 0, true);
    
  // Boolean logic (also used in Predicate Logic):
    declareOperator(opSentence, "", 0, false);
    declareOperator(opSentenceM, "", 0, false);
    declareOperator(opNOT, "TT", 0, false);
    declareOperator(opAND, "TTT", 2, true);
    declareOperator(opOR, "TTT",  2, true);
    declareOperator(opIFTHEN, "TTT", 3, false);
    declareOperator(opIF, "TTT", 3, false);
    declareOperator(opIFF, "TTT", 4, true);
    declareOperator(opXOR, "TTT", 4, true);
    declareOperator(opNAND, "TTT", 4, false);
    declareOperator(opNOR, "TTT", 4, false);
    declareOperator(opNIL, "", 9, false);
  }
  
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
    
    Formula(Formula f, Formula o, Formula n) { // deep copy with replacement: f[o/n]
      Formula x = f.equals(o) ? n : f;
      op = x.op;
      value = x.value;
      subformulas = new Formula[f.subformulas.length];
      for(int i=0; i!= subformulas.length; i++)
        subformulas[i] = new Formula(f.get(i), o, n);
    }
    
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
          Formula f = new Formula(s.substring(i));
          i+=f.toString().length();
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
    
    public boolean equals(Formula f) {
      if(op != f.op || value != f.value || subformulas.length != f.subformulas.length) return false;
      for(int i=0; i!= subformulas.length; i++) if(!get(i).equals(f.get(i))) return false;
      return true;
    }
    
    @Override
    public String toString() {
      String result = ""+op.transition;
      if(value != -1) result += value;
      for(Formula f: subformulas) result += f.toString();
      return result;
    }
    
    public boolean isAtomic() {
      return op==opSentence || op==opPredicate || op==opRelation || op==opIdentity;
    }
    
    public boolean isLiteral() {
      return (op != opNOT ? this : get(0)).isAtomic();
    }
    
    public boolean isQuantification() {
      return op==opFORALL || op==opEXISTS || op==opIOTA;
    }
    
    public Formula negate() {
      return new Formula(opNOT,-1,new Formula[]{new Formula(this)});
    }
    
    /** Sorted values of all occurrences of op in this formula */
    public List<Integer> allTerminals(Operator op) {
      Set<Integer> s = new TreeSet<Integer>();
      allTerminals(op,s);
      return new ArrayList<Integer>(s);
    }
    
    private void allTerminals(Operator op, Set<Integer> l) {
      if(this.op==op) l.add(value);
      for(Formula sf: subformulas) sf.allTerminals(op,l);
    }
    
    public Formula normalizeQuantification() {
      return normalizeQuantification(new HashMap<Integer,Integer>());
    }
    
    private Formula normalizeQuantification(Map<Integer,Integer> m) {
      if(op==opIndVar) return new Formula(op,m.get(value));
      if(isQuantification()) {
        m = new HashMap<Integer,Integer>(m);
        m.put(get(0).value, m.size());
      }
      Formula[] f = new Formula[subformulas.length];
      for(int i = 0; i != f.length; i++) {
        f[i] = subformulas[i].normalizeQuantification(m);
      }
      return new Formula(op,value,f);
    }
  }
  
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
    Format t = formats.get(f.op);
    String result = formatMark(f.op, f.value);
    String[] x = new String[f.subformulas.length];
    for(int i=0; i!= x.length; i++) x[i] = formatFormula(f.get(i), f.op, precedence, associative);
    if(t.precedence==0) { // write in prefix notation
      if(f.isQuantification() && x[1].charAt(0)!='(') x[0] += "";
      for(String s: x) result += s;
    }
    else { // write in infix notation
      result = x[0] + ""+result+""+x[1];
      Format y = formats.get(outer);
      if(f.op!=outer && (!precedence || t.precedence >= y.precedence) ||
         f.op==outer && (!associative || !t.associative)) {
        result = "("+result+")";
      }
    }
    return result;
  }
  
  public String formatFormula(Formula f) {
    return formatFormula(f, opNIL, true, false);
  }
  
  public String formatFormula(Formula f,boolean brackets){
    return formatFormula(f, opNIL, !brackets, !brackets);
  }
  

}

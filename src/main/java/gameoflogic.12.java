import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class gameoflogic extends PApplet 
{
  PFont nFont;
  final int BLACK = 0xff000000;
  JSONObject translations;
  
  class State
  {
    List<Button> buttons = new ArrayList();

    public void paint()
    {
      for(Button b:buttons) b.paint();
    }
    
    /**
     * Returns the first button in list order that contains the point, or null if none does.
     */
    public Button find(float x,float y)
    {
      for(Button b:buttons)
      {
        if(b.inside(x,y)) return b;
      }
      return null;
    }
    
    public void drag(float dx,float dy)
    {
    }
    
    /**
     * Returns the next state, and returning this means the current state stays.
     */
    public State click(float mx,float my)
    {
      return this;
    }
    
    public State key(char key)
    {
      return this;
    }
    
    public State feedback(int s)
    {
      return this;
    }
    
  }

  /**
   * Operators are compared by reference (==) in the code below, so these shared instances must be
   * used when building formulas.
   */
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
  
  abstract class Problem
  {
    String id,label;
    String[] requires,infos;
    Problem(String id,String[] requires,String label,String[] infos)
    { this.id = id; this.requires = requires; this.label = label; this.infos = infos; }
    public abstract State run(State old);
  }
  
  class ProblemInfo extends Problem
  {
    ProblemInfo(String id,String[] requires,String label,String[] infos)
    { super(id,requires,label,infos); }
    public State run(State old)
    {
      State s = old;
      // one info page per entry after the first, chained back to the previous state
      if(infos.length >= 2) for(int i=infos.length-1;i!=0;i--)
      {
        // Pages are built from last to first, so infos[1] ends up outermost and is shown first.
        // infos[0] is passed to every page. With fewer than two entries, old is returned
        // unchanged.
        s = new Info(s,infos[0],infos[i])
        {
          public State click(float x,float y)
          {
            State s = super.click(x,y);
            // The problem is marked solved when a click leaves this page and returns the state it
            // was built on.
            if(s == this.old) config.setSolved(ProblemInfo.this.id);
            return s;
          }
        };
      }
      return s;
    }
  }
    
  
  static class Range
  {
    String name;
    int min,max,value;
    Range(String name,int min,int max,int value)
    { this.name = name; this.min = min; this.max = max; this.value = value;       }
  }
  
  class TruthTableType extends TruthTableTest
  {
    Button buttonTrue,buttonCont,buttonFalse;
    
    TruthTableType(State old,Formula f,int difficulty,String id,String lesson)
    {
      super(old,f,difficulty,id,lesson);
      buttons.add(buttonTrue = new Button("tautologisch",25,7.5f,7,2));
      buttons.add(buttonCont = new Button("kontingent",25,10,7,2));
      buttons.add(buttonFalse = new Button("kontradiktorisch",25,12.5f,7,2));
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

    public String check()
    {
      String c = super.check();
      // A wrong table is reported first, so the type is only judged against a correct table.
      if(!c.equals("")) return c;
      int ts = 0;
      int fs = 0;
      for(int i=0;i!=t.numLines;i++)
      {
        // The table stores values column by column, so the last column (the whole formula) starts
        // at (col.length-1)*numLines, and row i sits i places after that.
        if(t.values[(col.length-1)*t.numLines+i]) ts++;
        else fs++;
      }
      // Exactly one classification is right, and the marks must match it. For example, 4 lines
      // with 2 true and 2 false make only "kontingent" correct; marking "tautologisch" as well
      // fails.
      if(buttonTrue.mark != (ts==t.numLines) || buttonFalse.mark != (fs==t.numLines) || buttonCont.mark != (ts>0 && fs>0)) return "Typ der Formel ist falsch.";
      return "";
    }
    
    public State click(float x,float y)
    {
      if(buttonTrue.inside(x,y))
      {
        // All three marks are cleared and then one is set, so the buttons behave like a radio
        // group.
        buttonTrue.mark = buttonFalse.mark = buttonCont.mark = false;
        buttonTrue.mark = true;
      }
      else if(buttonFalse.inside(x,y))
      {
        buttonFalse.mark = buttonTrue.mark = buttonCont.mark = false;
        buttonFalse.mark = true;
      }
      else if(buttonCont.inside(x,y))
      {
        buttonCont.mark = buttonTrue.mark = buttonFalse.mark = false;
        buttonCont.mark = true;
      }
      else return super.click(x,y);
      // Only the type buttons trigger a repaint here; every other click goes to the table logic.
      redraw();
      return this;
    }
  }
  class ProblemTruthTable extends Problem
  {
    Formula f;
    int difficulty;
    String lesson;
    /**
     * With no info texts, the formatted formula becomes the single info entry.
     */
    ProblemTruthTable(String id,String[] depends,String label,String[] infos,Formula f,int difficulty,String lesson)
    { super(id,depends,label,!(infos.length==0)?infos:new String[]{formatFormula(f,true)}); this.f = f; this.difficulty = difficulty; this.lesson = lesson; }
    public State run(State old) { return new TruthTableTest(old,f,difficulty,id,lesson); }
  }
  class ProblemTruthTableType extends Problem
  {
    Formula f;
    int difficulty;
    String lesson;
    ProblemTruthTableType(String id,String[] depends,String label,String[] infos,Formula f,int difficulty,String lesson)
    { super(id,depends,label,!(infos.length==0)?infos:new String[]{formatFormula(f,true)}); this.f = f; this.difficulty = difficulty; this.lesson = lesson; }
    public State run(State old) { return new TruthTableType(old,f,difficulty,id,lesson); }
  }
  class ProblemTruthTableRandom extends Problem
  {
    Range[] ranges = new Range[]{new Range("Schwierigkeit",1,6,5),new Range("Operatoren",1,12,6),new Range("Satzbuchstaben",1,4,3)};
    ProblemTruthTableRandom()
    { super("",new String[]{"sem_truth_table_complex"},"Z",new String[]{"Zufällige Formel mit Wahrheitswerttabelle lösen"}); }
    public State run(State old)
    {
      return new ParamSelect(old,ranges)
      {
        public State click(float x,float y)
        {
          State s = super.click(x,y);
          // The operator count never drops below one less than the number of sentence letters. For
          // example, 3 letters with Operatoren 1 gives 2. Range indices are 0 for difficulty, 1
          // for operators and 2 for letters.
          if(s == old) return new TruthTableTest(old,make(true,true,ranges[2].value,max(ranges[2].value-1,ranges[1].value)),ranges[0].value,"","");
          return s;
        }
      };
    }
  }
  class FormulaEditorTruthTable extends FormulaEditor
  { 
    FormulaEditorTruthTable(State old) { super(old,true,true,false); }
    public State click(float x,float y)
    {
      State s = super.click(x,y);
      // A test starts only when the editor hands back old and holds a formula. Difficulty 6 is the
      // top of the Schwierigkeit range.
      if(s == old && get() != null) return new TruthTableTest(old,get(),6,"","");
      return s;
    }
  }
  class ProblemTruthTableSelect extends Problem
   {
     FormulaEditorTruthTable fe;
     ProblemTruthTableSelect()
     { super("",new String[]{"sem_truth_table_complex"},"W",new String[]{"Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)"}); fe = new FormulaEditorTruthTable(null); }
     public State run(State old)
     { fe.old = old; return fe; }
   }
   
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
          if(s == old) return new TruthTableType(old,make(true,true,ranges[2].value,max(ranges[2].value-1,ranges[1].value)),ranges[0].value,"","");
          return s;
        }
      };
    }
  }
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
  class ProblemTruthTableTypeSelect extends Problem
  {
    FormulaEditorTruthTableType fe;
    ProblemTruthTableTypeSelect()
    { super("",new String[]{"log_prop_truth_tables"},"W",new String[]{"Formel für Wahrheitswerttabelle wählen (maximaler Schwierigkeitsgrad)"}); fe = new FormulaEditorTruthTableType(null); }
    public State run(State old)
    { fe.old = old; return fe; }
  }
    
  static final String[] truthTableTypeProblems = new String[]{"p0vp1","&p0vp1-p0","vp0vp1-p0",">&>p0p1p1p0"};
  public Problem[][] makeProblemsTruthTable()
  {
    JSONArray pi = loadJSONArray("problems_propositional_implications.json");
    JSONArray pe = loadJSONArray("problems_propositional_equivalences.json");
    // There is one row per JSON group, plus the two fixed rows built below.
    Problem[][] r = new Problem[pi.size()+pe.size()+2][];
    
    int n = 0;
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
        // Dependencies are prefixed so they match the ids built in this loop.
        for(int k=0;k!=depends.length;k++) depends[k] = "truth_table_propositional_implication_"+depends[k];
        String[] premises = toArray(o.getJSONArray("premises"));
        String target = o.getString("target");
        // conjunction of all premises implies the target
        Formula f;
        if(premises.length != 0)
        {
          f = new Formula(premises[0]);
          // Premises are nested to the left. For example, a, b, c with target t gives ((a&b)&c) >
          // t, and no premises gives just t.
          for(int k=1;k!=premises.length;k++) f = new Formula(opAND,-1,new Formula[]{f,new Formula(premises[k])});
          f = new Formula(opIFTHEN,-1,new Formula[]{f,new Formula(target)});
        }
        else f = new Formula(target);
        // The group letter starts at 'A' for n = 2, after the fixed rows, and the position starts
        // at '1'. Equivalence groups continue the lettering after the implication groups.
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
        // Only the first two formulas are used, joined as a biconditional.
        Formula f = new Formula(opIFF,-1,new Formula[]{new Formula(formulas[0]),new Formula(formulas[1])});
        r[n][j] = new ProblemTruthTableType(id,prepend("log_prop_truth_tables",depends),""+((char)('A'+n-2))+((char)('1'+j)),new String[0],f,o.getInt("difficulty",4),o.getString("lesson",""));
        
      }
      n++;
    }
    
    return r;
  }
  
  
  
  public static Formula invert(Formula f)
  {
    // A leading negation is stripped rather than doubled, so inverting -p gives p.
    return f.op == opNOT?f.get(0):f.negate();
  }
  
  /**
   * Each negation adds a prefix "N", except that a double negation is reported as "DN". For
   * example, -&pq gives "NK" and --p gives "DN". An unlisted operator gives "".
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
}

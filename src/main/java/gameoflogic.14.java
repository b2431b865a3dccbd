import processing.core.PApplet;
import processing.data.JSONArray;
import processing.data.JSONObject;

public class gameoflogic extends PApplet {
	abstract class Problem { // a level with its requirements, label and info texts
		String id; // used to mark the problem as solved
		String[] requires;
		String label;
		String[] infos;
		
		Problem(String id, String[] requires, String label, String[] infos) {
			this.id = id;
			this.requires = requires;
			this.label = label;
			this.infos = infos;
		}
		
		public abstract State run(State old); // returns first State for solving this Problem
	}
	
	class ProblemInfo extends Problem {
		ProblemInfo(String id, String[] requires, String label, String[] infos) {
			super(id, requires, label, infos);
		}
		
		public State run(State old) {
			State s = old;
			
			// With fewer than two entries no page is built, the caller's state is returned
			// unchanged and the problem is never marked solved here.
			if (infos.length >= 2)
				for (int i = infos.length-1; i != 0; i--)
					s = new Info(s, infos[0], infos[i]) {
						public State click(float x, float y) {
							State s = super.click(x, y);
							// A page counts as solved when its click hands back the state it was
							// built on top of.
							if (s == this.old) // solved
								config.setSolved(ProblemInfo.this.id);
							return s;
						}
					};
			
			return s;
		}
	}
	
	class ProblemTruthTree extends Problem {
		boolean propositional;
		Formula f;
		int difficulty;
		String lesson;
		
		ProblemTruthTree(String id, String[] depends, String label, String[] infos, boolean propositional, Formula f, int difficulty, String lesson) {
			super(id, depends, label, infos);
			this.propositional = propositional;
			this.f = f;
			this.difficulty = difficulty;
			this.lesson = lesson;
			
			// With no info text given, the formatted formula is shown instead.
			if (this.infos.length == 0)
				this.infos = new String[] { formatFormula(f) };
		}
		
		public State run(State old) {
			return new TruthTree(old, propositional, new Formula[] { f }, difficulty, id, lesson);
		}
	}
	
	class ProblemTruthTreeSelect extends Problem {
		FormulaEditorTruthTree fe;
		
		ProblemTruthTreeSelect(boolean propositional) {
			super("", new String[] { propositional ? "truth_tree_expand" : "truth_tree_tut_quant" }, "W", new String[]{"Formel für Tableau wählen"});
			// One editor is kept per select problem and reused; its old is only set when run is
			// called.
			fe = new FormulaEditorTruthTree(null, propositional);
		}
		
		public State run(State old) {
			fe.old = old;
			return fe;
		}
	}
	
	JSONObject translations;
	
	static final Operator opAND   = new Operator('&');
	static final Operator opIFTHEN= new Operator('>');
	static final Operator opIFF   = new Operator('#');
	
	public Problem[][] makeProblemsTruthTreePropositional() {
		JSONArray pi = loadJSONArray("problems_propositional_implications.json");
		JSONArray pe = loadJSONArray("problems_propositional_equivalences.json");
		
		// One group per JSON entry plus the two fixed groups built below; adding a fixed group
		// means raising the 2.
		Problem[][] r = new Problem[pi.size() + pe.size() + 2][];
		int n = 0; // next index to store in r
		
		// Intro
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_intro", new String[]{ "lang_propositional_formula_types" }, "Intro", toArray(translations.getJSONArray("truth_tree_intro")), true, new Formula("--&p0vp1p2"), 0, ""),
			new ProblemTruthTree("truth_tree_close", new String[]{ "truth_tree_intro" }, "Schließen", toArray(translations.getJSONArray("truth_tree_close")), true, new Formula("vp1&p0-p0"), 0, ""),
			new ProblemTruthTree("truth_tree_expand", new String[]{ "truth_tree_close" }, "Expandieren", toArray(translations.getJSONArray("truth_tree_expand")), true, new Formula("&vp0vp1p2&p2-p2"), 0, ""),
			new ProblemInfo("truth_tree_prop", new String[]{ "truth_tree_expand", "log_prop" }, "Erfüllbarkeit", toArray(translations.getJSONArray("truth_tree_prop")))
		};
		
		// Intro – Operators
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_intro_nk", new String[]{ "truth_tree_intro" }, "NK", toArray(translations.getJSONArray("truth_tree_intro_nk")), true, new Formula("-&p0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_nd", new String[]{ "truth_tree_intro" }, "ND", toArray(translations.getJSONArray("truth_tree_intro_nd")), true, new Formula("-vp0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_i",  new String[]{ "truth_tree_intro" }, "I",  toArray(translations.getJSONArray("truth_tree_intro_i")),  true, new Formula(">p0p1"),     0, ""),
			new ProblemTruthTree("truth_tree_intro_ni", new String[]{ "truth_tree_intro" }, "NI", toArray(translations.getJSONArray("truth_tree_intro_ni")), true, new Formula("->p0p1"),    0, ""),
			new ProblemTruthTree("truth_tree_intro_b",  new String[]{ "truth_tree_intro" }, "B",  toArray(translations.getJSONArray("truth_tree_intro_b")),  true, new Formula("#p0p1"),     0, ""),
			new ProblemTruthTree("truth_tree_intro_nb", new String[]{ "truth_tree_intro" }, "NB", toArray(translations.getJSONArray("truth_tree_intro_nb")), true, new Formula("-#p0p1"),    0, ""),
			new ProblemTruthTreeRandom(true),
			new ProblemTruthTreeSelect(true)
		};
		
		// Implications
		
		for (int i = 0; i != pi.size(); i++) {
			JSONArray s = pi.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_propositional_implication_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_propositional_implication_" + depends[k]; // translate "a" to "truth_tree_propositional_implication_a"
				
				String[] premises = toArray(o.getJSONArray("premises"));
				String target = o.getString("target");
				Formula f;
				// Premises are nested from the left: three premises give ((p0 & p1) & p2) >
				// target.
				if (premises.length != 0) { // premises[0] & premises[1] & ... & premises[n] > target
					f = new Formula(premises[0]);
					for (int k = 1; k != premises.length; k++)
						f = new Formula(opAND, -1, new Formula[] { f, new Formula(premises[k]) });
					f = new Formula(opIFTHEN, -1, new Formula[] { f, new Formula(target) });
				} else // explicitly no premises, just the target formula
					f = new Formula(target);
				// The tree is given the negation: closing every branch of not-f shows that f
				// holds. The digit in the label stays within 1 to 9 only for up to nine problems
				// per group.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_prop", depends), "" + (char)('A'+i) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, true, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		// Equivalences
		
		for (int i = 0; i != pe.size(); i++) {
			JSONArray s = pe.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_propositional_equivalence_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_propositional_equivalence_" + depends[k]; // translate "a" to "truth_tree_propositional_equivalence_a"
				
				String[] formulas = toArray(o.getJSONArray("formulas"));
				// Only the first two entries of formulas are read; fewer than two fails here.
				Formula f = new Formula(opIFF, -1, new Formula[] { new Formula(formulas[0]), new Formula(formulas[1]) }); // formulas[0] # formulas[1]
				// The letter uses n, not i, so it keeps counting past the two fixed groups and the
				// implication groups: with three implication groups the first equivalence group is
				// labelled F.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_prop", depends), "" + (char)('A'+n) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, true, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		return r;
	}
	
	public Problem[][] makeProblemsTruthTreePredicate() {
		JSONArray pi = loadJSONArray("problems_predicate_implications.json");
		JSONArray pe = loadJSONArray("problems_predicate_equivalences.json");
		
		Problem[][] r = new Problem[pi.size() + pe.size() + 2][];
		int n = 0; // next index to store in r
		
		// Quantoren
		
		r[n++] = new Problem[] {
			new ProblemTruthTree("truth_tree_tut_quant", new String[]{ "lang_predicate_formula_types", "truth_tree_intro" }, "Q", new String[]{ "Regeln für Quantoren" }, false, new Formula("-Ax0Ex1R0x0x1"), 0, "")
		};
		
		// Random
		
		r[n++] = new Problem[] {
			new ProblemTruthTreeRandom(false),
			new ProblemTruthTreeSelect(false)
		};
		
		// Implications
		
		for (int i = 0; i != pi.size(); i++) {
			JSONArray s = pi.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_predicate_implication_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_predicate_implication_" + depends[k]; // translate "a" to "truth_tree_predicate_implication_a"
				
				String[] premises = toArray(o.getJSONArray("premises"));
				String target = o.getString("target");
				Formula f;
				if (premises.length != 0) { // premises[0] & premises[1] & ... & premises[n] > target
					f = new Formula(premises[0]);
					for (int k = 1; k != premises.length; k++)
						f = new Formula(opAND, -1, new Formula[] { f, new Formula(premises[k]) });
					f = new Formula(opIFTHEN, -1, new Formula[] { f, new Formula(target) });
				} else // explicitly no premises, just the target formula
					f = new Formula(target);
				// Predicate problems require the quantifier tutorial instead of truth_tree_prop.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_tut_quant", depends), "" + (char)('A'+i) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, false, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		// Equivalences
		
		for (int i = 0; i != pe.size(); i++) {
			JSONArray s = pe.getJSONArray(i);
			r[n] = new Problem[s.size()];
			for (int j = 0; j != s.size(); j++) {
				JSONObject o = s.getJSONObject(j);
				String id = "truth_tree_predicate_equivalence_" + o.getString("id");
				String[] depends = toArray(o.getJSONArray("depends"));
				for (int k = 0; k != depends.length; k++)
					depends[k] = "truth_tree_predicate_equivalence_" + depends[k]; // translate "a" to "truth_tree_predicate_equivalence_a"
				
				String[] formulas = toArray(o.getJSONArray("formulas"));
				Formula f = new Formula(opIFF, -1, new Formula[] { new Formula(formulas[0]), new Formula(formulas[1]) }); // formulas[0] # formulas[1]
				// As in the propositional set, the letter counts from n; with two implication
				// groups the first equivalence group gets E.
				r[n][j] = new ProblemTruthTree(id, prepend("truth_tree_tut_quant", depends), "" + (char)('A'+n) + (char)('1'+j), new String[] { "Zu zeigen: ⊧" + formatFormula(f) }, false, f.negate(), o.getInt("difficulty", 2), o.getString("lesson", ""));
			}
			n++;
		}
		
		return r;
	}

	// Processing
	
	public static void main(String[] passedArgs) {
		// The sketch name goes first and any command line arguments follow it.
		String[] appletArgs = new String[] { "gameoflogic" };
		if (passedArgs != null)
		  PApplet.main(concat(appletArgs, passedArgs));
		else
		  PApplet.main(appletArgs);
	}
}

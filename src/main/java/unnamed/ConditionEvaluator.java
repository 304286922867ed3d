/*
 * Evaluates a condition string to a boolean with an operator stack and a value stack. evaluate
 * scans the string: each operand is cut out by readToken and turned into an int by resolveValue,
 * which reads item and event flags, the choice and billing results, money and the leader's stats
 * through owner, or parses a number. Each operator is pushed, dropped or applied as the precedence
 * table says. Any value above zero counts as true.
 */
package unnamed;

/**
 * 命题公式
 * 引用GameEngine
 * 调用GameScreenCanvas
 */
public final class ConditionEvaluator {

  /**
   * Operator chars stored as ints; '#' is pushed first as the bottom marker and also stands for
   * end of input.
   */
  private IntStack    operators = new IntStack(20);   // 字符栈
  private IntStack    values = new IntStack(20);   // 数字栈
  private final String operatorChars = "><=&|!()#";
  /**
   * 演算子の優先順位表 [スタック頂上][現在の文字]
   */
  private final byte[][] precedence = { //                (Current Position)  >  <  =  &  |  !  (  )  #
		/** > */        {'>','>','>','>','>','<','<','>','>'},
		/** < */        {'>','>','>','>','>','<','<','>','>'},
		/** = */        {'<','<','>','<','<','<','<','>','>'},
		/** & */        {'<','<','>','>','>','<','<','>','>'},
		/** | */        {'<','<','>','>','>','<','<','>','>'},
		/** ! */        {'>','>','>','>','>','>','<','>','>'},
		/** ( */        {'<','<','<','<','<','<','<','=','E'},
		/** ) */        {'>','>','>','>','>','>','E','>','>'},
		/** # */        {'<','<','<','<','<','<','<','E','='}
	    };

  /**
   * end is the last index, inclusive; past it evaluate reads '#', which applies the remaining
   * operators.
   */
  private int          pos,end;
  private String    expr;

  public ConditionEvaluator(GameScreenCanvas owner) {
	this.owner = owner;
  }

  /**
   * 条件式を評価する
   */
  public final boolean evaluate(String expr) {
	this.expr = expr;
	pos=0;end=expr.length()-1;

	values.clear(); operators.clear();    // 清栈.
	operators.push('#');
	while (true){
	  // With the item held, "item[3,1]>0" pushes 1 and 0, the end '#' applies '>' to push 1, and
	  // this returns true.
	  if (pos > end && operators.peek() == '#') {
		if (values.pop() > 0) {
		  return true;
		} else {
		  return false;
		}
	  }
	  char	ch = (pos <= end) ? expr.charAt(pos):'#';
	  if (ch == ' ') { ++pos; continue; }
	  int	column = operatorChars.indexOf(ch);
	  if (column < 0) {
		// オペランド
		values.push(readToken());
		continue;
	  }
	  switch (precedence[operatorChars.indexOf(operators.peek())][column]) {
		case '<':
		  operators.push(ch);
		  ++pos;
		  continue;
		case '=':
		  operators.pop();
		  ++pos;
		  continue;
		case '>': {
		  int oper = operators.pop();
		  // '!' is unary: only its operand is popped, into left, so "!a" gives 1 when a is zero or
		  // negative.
		  int right = ((oper == '!') ? 0 : values.pop());
		  int left = values.pop();
		  int value = left;
		  switch (oper) {
			case '=':
			  value = ((left == right) ? 1 : 0);
			  break;
			case '>':
			  value = ((left >  right) ? 1 : 0);
			  break;
			case '<':
			  value = ((left <  right) ? 1 : 0);
			  break;
			case '&':
			  value = ((left >  0 && right >  0) ? 1 : 0);
			  break;
			case '|':
			  value = ((left <= 0 && right <= 0) ? 0 : 1);
			  break;
			case '!': value = (left > 0 ) ? 0:1;
			  break;
		  }
		  values.push(value);
		  continue;
		}
		case 'E':
		  return false;
		default:
		  continue;
	  }
	}
  }

  private int readToken() {
	int	start = pos;
	int	c = expr.charAt(pos);
	while(pos<=end){
	  // A token is letters, digits, '[', ']', ',' and '-'; for example, in "item[3,1]>0" the token
	  // ends at '>'.
	  if((c >= 'a' && c <= 'z')
		  || (c >= 'A' && c <= 'Z')
		  || (c >= '0' && c <= '9')
		  || (c == '[' || c == ']' || c == ',' || c == '-')){
			  ++pos;
			  if(pos<=end){
				 c = expr.charAt(pos);
				 continue;
			  }
		  }
		  break;
	}
	return resolveValue(expr, start, pos);
  }

  private int resolveValue(String text, int from, int to) {
	// Each prefix test requires the keyword to start exactly at from; "event[" is handled after
	// this block, and a token matching no keyword is parsed over its whole range.
	if (text.indexOf("event[", from)!=from) {
	  if (!(text.indexOf("item[", from)!=from)) {
		from += 5;
		int close = text.indexOf(']', from);
		int comma = text.indexOf(",", from);
		if (ResourceCache.hasItem(TextUtil.parseValue(text, from, comma),
								  TextUtil.parseValue(text, comma + 1, close))) {
		  return 1;
		} else {
		  return 0;
		}
	  }

	  if (!(text.indexOf("choice", from)!=from)) {
		return this.owner.mainScreen.choiceResult;

	  }
	  if (!(text.indexOf("result", from)!=from)) {
		return this.owner.mainScreen.billingStatus;
	  }



	  if (!(text.indexOf("money", from)!=from)) {
		from += 5;
		// The bracketed number is added to money, so with money 30, "money[-50]" gives -20, which
		// counts as false.
		if(from < to && text.charAt(from) == '['){
		  int offset = TextUtil.parseValue(text, from + 1, text.indexOf(']', from + 1));
		  return offset + this.owner.mainScreen.money;
		}
		return this.owner.mainScreen.money;
	  }
	  if (!(text.indexOf("status[", from)!=from)) {
		from += 7;
		int close = text.indexOf(']', from);
		int statCode = TextUtil.parseValue(text, from, close);
		// Stat codes 0 to 4 read the party leader's current HP, current MP, attack, defense and
		// speed (attributes summed over parts 3 and 0, as the status screen shows them); any other
		// code gives -1.
		ActionItem leader = (ActionItem)this.owner.mainScreen.actors.elementAt(0);
		switch(statCode){
		  case 0:
			return leader.getStat(3, 0);
		  case 1:
			return leader.getStat(5, 0);
		  case 2:
			return leader.getStat(6, 3) + leader.getStat(6, 0);
		  case 3:
			return leader.getStat(7, 3) + leader.getStat(7, 0);
		  case 4:
			return leader.getStat(8, 3) + leader.getStat(8, 0);
		}
		return -1;
	  }
	  return TextUtil.parseValue(text, from, to);
	}
	from += 6;
	int eventId = TextUtil.parseValue(text, from,
			 text.indexOf(']', from));
	if (ResourceCache.isEventSet(eventId)) {
	  return 1;
	} else {
	  return 0;
	}
  }


  /**
   * 当前有效的Gcanvas
   */
  public GameScreenCanvas owner;
};

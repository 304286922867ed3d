package unnamed;

/**
 * 命题公式
 * 引用GameEngine
 * 调用GameScreenCanvas
 */
public final class ConditionEvaluator {

  private IntStack    s = new IntStack(20);   // 字符栈
  private IntStack    values = new IntStack(20);   // 数字栈
  private final String t = "><=&|!()#";
  /**
   * 演算子の優先順位表 [スタック頂上][現在の文字]
   */
  private final byte[][] ttt = { //                (Current Position)  >  <  =  &  |  !  (  )  #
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

  private int          p,pend;
  private String    exprC;

  public ConditionEvaluator(GameScreenCanvas owner) {
	this.owner = owner;
  }

  /**
   * 条件式を評価する
   */
  public final boolean evaluate(String expr) {
	this.exprC = expr;
	p=0;pend=expr.length()-1;

	values.clear(); s.clear();    // 清栈.
	s.push('#');
	while (true){
	  // The result is true only when the final value is positive; an empty expression leaves the
	  // value stack empty, and what pop does then depends on IntStack.
	  if (p > pend && s.peek() == '#') {
		if (values.pop() > 0) {
		  return true;
		} else {
		  return false;
		}
	  }
	  // Past the end of the expression, '#' stands in as the terminator so that the remaining
	  // operators are reduced.
	  char	retCh0 = (p <= pend) ? exprC.charAt(p):'#';
	  if (retCh0 == ' ') { ++p; continue; }
	  int	retCh1 = t.indexOf(retCh0);
	  if (retCh1 < 0) {
		// オペランド
		values.push(readToken());
		continue;
	  }
	  // '<' shifts an operator, '=' pairs '(' with ')' or '#' with '#', '>' reduces the operator
	  // on top, and 'E' marks a malformed expression.
	  switch (ttt[t.indexOf(s.peek())][retCh1]) {
		case '<':
		  s.push(retCh0);
		  ++p;
		  continue;
		case '=':
		  s.pop();
		  ++p;
		  continue;
		case '>': {
		  int oper = s.pop();
		  // '!' is unary, so only one operand is popped for it and 0 fills the unused second
		  // operand.
		  int params2 = ((oper == '!') ? 0 : values.pop());
		  int params1 = values.pop();
		  int value = params1;
		  switch (oper) {
			case '=':
			  value = ((params1 == params2) ? 1 : 0);
			  break;
			case '>':
			  value = ((params1 >  params2) ? 1 : 0);
			  break;
			case '<':
			  value = ((params1 <  params2) ? 1 : 0);
			  break;
			case '&':
			  value = ((params1 >  0 && params2 >  0) ? 1 : 0);
			  break;
			case '|':
			  value = ((params1 <= 0 && params2 <= 0) ? 0 : 1);
			  break;
			case '!': value = (params1 > 0 ) ? 0:1;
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
	int	pp1 = p;
	int	pCh = exprC.charAt(p);
	while(p<=pend){
	  // A token is letters, digits, '[', ']', ',' and '-'; for example, in "item[3,1]>0" the token
	  // ends at '>'.
	  if((pCh >= 'a' && pCh <= 'z')
		  || (pCh >= 'A' && pCh <= 'Z')
		  || (pCh >= '0' && pCh <= '9')
		  || (pCh == '[' || pCh == ']' || pCh == ',' || pCh == '-')){
			  ++p;
			  if(p<=pend){
				 pCh = exprC.charAt(p);
				 continue;
			  }
		  }
		  break;
	}
	return resolveValue(exprC, pp1, p);
  }

  private int resolveValue(String fromStart, int forward, int to) {
	// "event[n]" gives 1 when the event is set and 0 otherwise; other prefixes are tested below
	// and a bare number is parsed last.
	if (fromStart.indexOf("event[", forward)!=forward) {
	  // "item[a,b]" passes a and b to ResourceCache.hasItem and gives 1 or 0.
	  if (!(fromStart.indexOf("item[", forward)!=forward)) {
		forward += 5;
		int c1 = fromStart.indexOf(']', forward);
		int c2 = fromStart.indexOf(",", forward);
		if (ResourceCache.hasItem(TextUtil.parseValue(fromStart, forward, c2),
								  TextUtil.parseValue(fromStart, c2 + 1, c1))) {
		  return 1;
		} else {
		  return 0;
		}
	  }

	  if (!(fromStart.indexOf("choice", forward)!=forward)) {
		return this.owner.mainScreen.flagCount;

	  }
	  if (!(fromStart.indexOf("result", forward)!=forward)) {
		return this.owner.mainScreen.billingStatus;
	  }



	  if (!(fromStart.indexOf("money", forward)!=forward)) {
		forward += 5;
		// "money[d]" gives money plus d, so for example "money[-100]>0" tests money above 100.
		if(forward < to && fromStart.charAt(forward) == '['){
		  int dc = TextUtil.parseValue(fromStart, forward + 1, fromStart.indexOf(']', forward + 1));
		  return dc + this.owner.mainScreen.money;
		}
		return this.owner.mainScreen.money;
	  }
	  if (!(fromStart.indexOf("status[", forward)!=forward)) {
		int deviceOp = 0x0000;
		forward += 7;
		int m = fromStart.indexOf(']', forward);
		deviceOp = TextUtil.parseValue(fromStart, forward, m);
		// Stat codes 0 to 4 read the party leader's current HP, current MP, attack, defense and
		// speed (attributes summed over parts 3 and 0, as the status screen shows them); any other
		// code gives -1.
		ActionItem leader = (ActionItem)this.owner.mainScreen.actors.elementAt(0);
		switch(deviceOp){
		  case 0x0000:
			return leader.getStat(3, 0);
		  case 0x0001:
			return leader.getStat(5, 0);
		  case 0x0002:
			return leader.getStat(6, 3) + leader.getStat(6, 0);
		  case 0x0003:
			return leader.getStat(7, 3) + leader.getStat(7, 0);
		  case 0x0004:
			return leader.getStat(8, 3) + leader.getStat(8, 0);
		}
		return -1;
	  }
	  return TextUtil.parseValue(fromStart, forward, to);
	}
	forward += 6;
	int i1 = TextUtil.parseValue(fromStart, forward,
			 fromStart.indexOf(']', forward));
	if (ResourceCache.isEventSet(i1)) {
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

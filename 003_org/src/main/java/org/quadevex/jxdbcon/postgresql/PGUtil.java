/*
 * Parses a brace-and-parenthesis node dump in lines[0] into nested TreeMaps, then matches that
 * tree against the plan listing in lines[1]. parseExplain skips to the first "{" and hands one
 * shared tokenizer to readNode, readAny, readList and readArray, which call each other
 * recursively. readEntry then walks the tree in listing order, one line per recognised node, and
 * adds a TableName to SEQSCAN nodes.
 */
package org.quadevex.jxdbcon.postgresql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.quadevex.jxutil.Util;

/**
 * Utilities for postgresql specific classes.
 */
final class PGUtil {
  private PGUtil(){}

    /**
     * Past the end of input nextToken throws NoSuchElementException, which is how an unclosed node
     * or list fails.
     */
    static String skipSpace(StringTokenizer s){
        String x;
        while(" ".equals(x=s.nextToken()));
        return x;
    }
    
    /**
     * Runs just after "{" is consumed: the first token becomes "Id", each ":name" token takes one
     * value from readAny, and "}" ends the node.
     */
    static TreeMap readNode(StringTokenizer s){
        TreeMap m=new TreeMap();
        m.put("Id",skipSpace(s));
        for(;;){
            String x=skipSpace(s);
            if(x.equals("}")){
                return m;
            }else if(x.charAt(0)==':'){
                String name=x.substring(1);
                Object val=readAny(s);
                // A constvalue starting with a digit is followed by one skipped token and then
                // elements up to "]"; that list replaces the numeric token as the stored value.
                if(name.equals("constvalue") && (val instanceof String) && Character.isDigit(((String)val).charAt(0))){
                    skipSpace(s);
                    val=readArray(s);
                }
                m.put(name,val);
            }else{System.err.println("Ignored "+x);}
        }
    }
    
    static ArrayList  readList(StringTokenizer s){
        ArrayList  a=new ArrayList ();
        for(Object x;!(")".equals(x=readAny(s)));){
            a.add(x);
        }
        return a;
    }
    
    /**
     * "]" is not a tokenizer delimiter, so it ends the array only when it stands as its own
     * space-separated token.
     */
    static ArrayList readArray(StringTokenizer s){
        ArrayList a=new ArrayList();
        for(Object x;!("]".equals(x=readAny(s)));){
            a.add(x);
        }
        return a;
    }
    
    static Object readAny(StringTokenizer s){
        String token=skipSpace(s);
        if(token.equals("{")){
            return readNode(s);
        }else if(token.equals("(")){
            return readList(s);
        }else{return token;}
    }
    
    /**
     * Returns the index of the next unread line. Children are visited as initplan entries, then
     * lefttree, then righttree, with "<>" meaning absent; an unknown Id consumes no line and
     * returns i unchanged.
     */
    static int readEntry(Map m, String[] lines,int i){
        String id=(String)m.get("Id");
        if(id.equals("RESULT")){
            String l=lines[i++];
            Object tree=m.get("lefttree");
            if(!"<>".equals(tree)){
                i=readEntry((Map)tree,lines,i);
            }
            if(!"<>".equals(m.get("righttree"))){
                i=readEntry((Map)m.get("righttree"),lines,i);
            }
        }else if(id.equals("SEQSCAN")){
            String l=lines[i++].trim();
            if(l.startsWith("->  ")) { l=l.substring(4).trim(); }
            // The first 12 characters after the optional "->  " are dropped, and the text up to
            // the next space becomes TableName; if no space remains, substring throws.
            l=l.substring(12);
            m.put("TableName",l.substring(0,l.indexOf(' ')));
        }else if(id.equals("AGG") || id.equals("SORT")){
            String l=lines[i++];
            Object tree=m.get("lefttree");
            if(!"<>".equals(tree)){
                i=readEntry((Map)tree,lines,i);
            }
            if(!"<>".equals(m.get("righttree"))){
                i=readEntry((Map)m.get("righttree"),lines,i);
            }
        }else if(id.equals("SUBPLAN")){
            String l=lines[i++];
            i=readEntry((Map)m.get("plan"),lines,i);
        }else if(id.equals("NESTLOOP")){
            String l=lines[i++];
            Object il=m.get("initplan");
            if(!"<>".equals(il)){
                Iterator ii=((ArrayList)il).iterator();
                while(ii.hasNext()){
                    i=readEntry((Map)ii.next(),lines,i);
                }
            }
            Object tree=m.get("lefttree");
            if(!"<>".equals(tree)){
                i=readEntry((Map)tree,lines,i);
            }
            if(!"<>".equals(m.get("righttree"))){
                i=readEntry((Map)m.get("righttree"),lines,i);
            }
        }
        return i;
    }
    
    static TreeMap parseExplain(String[] lines){
        StringTokenizer s=new StringTokenizer(lines[0]," {}()",true);
        for(;;){
            if(!s.hasMoreTokens()){
                throw new IllegalArgumentException("no node in "+lines[0]);
            }
            String x=s.nextToken();
            if(x.equals("{")){
                break;
            }
        }
        TreeMap nodes=readNode(s);
        String[] l1=Util.split(lines[1],"\n");
        if(!"NOTICE:  QUERY PLAN:".equals(l1[0])){
            throw new IllegalArgumentException();
        }
        // Lines left over after the walk are only reported on System.err.
        for(int i=readEntry(nodes,l1,1);i<l1.length;i++){
            System.err.println("!!Ignored:"+l1[i]);
        }
        return nodes;
    }

}

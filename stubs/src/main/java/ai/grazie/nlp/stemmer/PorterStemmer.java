// Stand-in for the grammar plugin's NLP Porter stemmer (ai.grazie.nlp.stemmer): hands on to OpenNLP's PorterStemmer.
package ai.grazie.nlp.stemmer;

public class PorterStemmer {
  private final opennlp.tools.stemmer.PorterStemmer stemmer = new opennlp.tools.stemmer.PorterStemmer();

  public synchronized String stem(String word) { return stemmer.stem(word); }
}

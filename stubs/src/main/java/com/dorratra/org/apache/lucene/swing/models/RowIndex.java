/*
 * Stand-in for the Lucene Swing models (lucene-swing, which no registry serves, under the
 * program's relocated package): the members the console calls, written from its callers. The rows
 * are indexed and searched with Lucene 3 (lucene-core).
 */
package com.dorratra.org.apache.lucene.swing.models;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.WhitespaceTokenizer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;

/**
 * An in-memory index of the rows of a model: each row is a document with one field per column (and
 * a field that holds them all), its words in lower case; a query gives the rows that match, in
 * their order.
 */
final class RowIndex
{
	static final String kAllColumnsField = "fields";

	private static final String kRowField = "row";

	private static final Analyzer kAnalyzer = new Analyzer()
	{
		public TokenStream tokenStream(String fieldName, Reader reader)
		{
			return new LowerCaseFilter(Version.LUCENE_36, new WhitespaceTokenizer(Version.LUCENE_36, reader));
		}
	};

	private final String[] fFieldNames;

	private final RAMDirectory fDirectory = new RAMDirectory();

	private int fRowCount;

	/**
	 * @param fieldNames the name of each column's field
	 */
	RowIndex(String[] fieldNames, List<String[]> rows) throws IOException
	{
		fFieldNames = fieldNames.clone();
		IndexWriter writer = new IndexWriter(fDirectory, new IndexWriterConfig(Version.LUCENE_36, kAnalyzer));
		try
		{
			for (int row = 0; row < rows.size(); row++)
			{
				String[] values = rows.get(row);
				Document document = new Document();
				document.add(new Field(kRowField, Integer.toString(row), Field.Store.YES, Field.Index.NOT_ANALYZED));
				StringBuilder all = new StringBuilder();
				for (int column = 0; column < values.length && column < fFieldNames.length; column++)
				{
					String value = values[column] == null ? "" : values[column];
					document.add(new Field(fFieldNames[column], value, Field.Store.NO, Field.Index.ANALYZED));
					all.append(value).append(' ');
				}
				document.add(new Field(kAllColumnsField, all.toString(), Field.Store.NO, Field.Index.ANALYZED));
				writer.addDocument(document);
			}
		}
		finally
		{
			writer.close();
		}
		fRowCount = rows.size();
	}

	/**
	 * @return the rows that match the query (in any column), in their order
	 * @throws ParseException if the query is not valid
	 */
	List<Integer> search(String queryText) throws ParseException, IOException
	{
		List<Integer> matches = new ArrayList<Integer>();
		if (fRowCount == 0)
		{
			return matches;
		}
		String[] fields = new String[fFieldNames.length + 1];
		System.arraycopy(fFieldNames, 0, fields, 0, fFieldNames.length);
		fields[fFieldNames.length] = kAllColumnsField;
		QueryParser parser = new MultiFieldQueryParser(Version.LUCENE_36, fields, kAnalyzer);
		parser.setAllowLeadingWildcard(true);
		Query query = parser.parse(queryText);
		IndexReader reader = IndexReader.open(fDirectory);
		IndexSearcher searcher = new IndexSearcher(reader);
		try
		{
			TopDocs hits = searcher.search(query, fRowCount);
			boolean[] matched = new boolean[fRowCount];
			for (ScoreDoc hit : hits.scoreDocs)
			{
				matched[Integer.parseInt(searcher.doc(hit.doc).get(kRowField))] = true;
			}
			for (int row = 0; row < fRowCount; row++)
			{
				if (matched[row])
				{
					matches.add(Integer.valueOf(row));
				}
			}
		}
		finally
		{
			searcher.close();
			reader.close();
		}
		return matches;
	}
}

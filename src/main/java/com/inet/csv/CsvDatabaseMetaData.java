/*
 * Answers JDBC metadata questions for a CsvConnection by reading that connection's fields and the
 * static CsvDatabase.readOnly flag, rather than keeping settings of its own. Fixed capability
 * answers are constants, most of them false or zero. Result-set queries are built as CsvResultSet2
 * objects in three ways. Tables and columns pass a column layout plus the caller's patterns.
 * Catalogs, table types and schemas pass a layout plus rows computed here. Everything else uses
 * the no-argument constructor. Schema rows come from listing the data directory's subfolders at
 * call time, so a folder added later appears on the next call.
 */
package com.inet.csv;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Database metadata of a connection. The data directory is the catalog, its subfolders are the
 * schemas and the data files are the tables; all other metadata queries return empty results.
 */
class CsvDatabaseMetaData implements DatabaseMetaData {
    /**
     * The connection whose data directory and case flag every answer reads, and which
     * getConnection hands back.
     */
    CsvConnection connection;

    CsvDatabaseMetaData(CsvConnection connection) {
        this.connection = connection;
    }

    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    public String getURL() throws SQLException {
        // Rebuilt from the directory with the same jdbc:csv: prefix the example uses to connect;
        // connection properties such as extension or readOnly are not part of the result.
        return "jdbc:csv:" + connection.dataDirectory;
    }

    public String getUserName() throws SQLException {
        return null;
    }

    public boolean isReadOnly() throws SQLException {
        // Reads the static flag, so it shows whichever connection wrote it last, not necessarily
        // this one.
        return CsvDatabase.readOnly;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public String getDatabaseProductName() throws SQLException {
        return "CSV";
    }

    public String getDatabaseProductVersion() throws SQLException {
        return null;
    }

    public String getDriverName() throws SQLException {
        return "CsvDriver";
    }

    public String getDriverVersion() throws SQLException {
        // Kept in step with getDriverMajorVersion and getDriverMinorVersion, which give 1 and 0.
        return "1.0";
    }

    public int getDriverMajorVersion() {
        return 1;
    }

    public int getDriverMinorVersion() {
        return 0;
    }

    public boolean usesLocalFiles() throws SQLException {
        // The tables are files read from local disk under the data directory.
        return true;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        // Both mixed-case answers follow the caseSensitive connection property. When it is unset
        // they are false, as are the upper-case and lower-case store flags, so no case rule is
        // reported at all.
        return connection.caseSensitive;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return connection.caseSensitive;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public String getIdentifierQuoteString() throws SQLException {
        // Double quote is reported as the delimiter for quoted identifiers.
        return "\"";
    }

    public String getSQLKeywords() throws SQLException {
        return null;
    }

    public String getNumericFunctions() throws SQLException {
        return null;
    }

    public String getStringFunctions() throws SQLException {
        return null;
    }

    public String getSystemFunctions() throws SQLException {
        return null;
    }

    public String getTimeDateFunctions() throws SQLException {
        return null;
    }

    public String getSearchStringEscape() throws SQLException {
        // Backslash is reported as the escape that callers put before _ or % in the pattern
        // arguments of the metadata methods.
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        return null;
    }

    /**
     * Every grammar and feature flag from here through supportsLimitedOuterJoins is false, so
     * tools that check them will expect no ALTER, GROUP BY, conversion or outer join support.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return false;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return false;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return false;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return false;
    }

    public boolean supportsConvert() throws SQLException {
        return false;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return false;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return false;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return false;
    }

    public boolean supportsGroupBy() throws SQLException {
        return false;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return false;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return false;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return false;
    }

    public boolean supportsMultipleResultSets() throws SQLException {
        return false;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return false;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return false;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return false;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return false;
    }

    public String getSchemaTerm() throws SQLException {
        // Subfolders of the data directory are what getSchemas lists under this term.
        return "schema";
    }

    public String getProcedureTerm() throws SQLException {
        return null;
    }

    public String getCatalogTerm() throws SQLException {
        // The catalog is the data directory path itself, as getCatalogs and the connection's
        // getCatalog report.
        return "catalog";
    }

    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    public String getCatalogSeparator() throws SQLException {
        return ".";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        // Every schema and catalog usage flag from here through
        // supportsCatalogsInPrivilegeDefinitions is false, so clients are told not to qualify
        // names with a schema or catalog.
        return false;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        // Subqueries of every form, correlated ones, union and union all are all reported as
        // unsupported.
        return false;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return false;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return false;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return false;
    }

    public boolean supportsUnion() throws SQLException {
        return false;
    }

    public boolean supportsUnionAll() throws SQLException {
        return false;
    }

    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        // Both commit and rollback do nothing on the connection, yet cursors and statements are
        // still reported as not staying open across them.
        return false;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return false;
    }

    public int getMaxBinaryLiteralLength() throws SQLException {
        // In JDBC a zero from these limit methods means no limit or unknown, so every integer size
        // and count limit through getMaxUserNameLength is left unstated.
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 0;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 0;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 0;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    public int getDefaultTransactionIsolation() throws SQLException {
        // TRANSACTION_NONE matches the connection's own answer, and every transaction flag that
        // follows is false.
        return Connection.TRANSACTION_NONE;
    }

    public boolean supportsTransactions() throws SQLException {
        return false;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return false;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return false;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        // Procedures and their columns have no source in a folder of files, so both return the
        // no-argument CsvResultSet2.
        return new CsvResultSet2();
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        // Only the five-column layout and the caller's catalog, schema and table name patterns are
        // passed on. The types filter argument is not forwarded, so it has no effect here, and
        // finding the data files is left to CsvResultSet2.
        return new CsvResultSet2(this, new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"},
                new int[] {Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR}, catalog, schemaPattern,
                tableNamePattern);
    }

    public ResultSet getSchemas() throws SQLException {
        // Delegates with a null catalog and a null pattern, which lists every subfolder.
        return getSchemas(null, null);
    }

    public ResultSet getCatalogs() throws SQLException {
        // Exactly one row, the data directory path, matching CsvConnection.getCatalog.
        return new CsvResultSet2(this, new String[] {"TABLE_CAT"}, new int[] {Types.VARCHAR},
                new String[][] {{connection.dataDirectory}});
    }

    public ResultSet getTableTypes() throws SQLException {
        // One row with TABLE, since data files are the only kind of table.
        return new CsvResultSet2(this, new String[] {"TABLE_TYPE"}, new int[] {Types.VARCHAR}, new String[][] {{"TABLE"}});
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        // v and n are shorthand for VARCHAR and INTEGER, so the type list below lines up with the
        // eighteen names.
        int v = Types.VARCHAR;
        int n = Types.INTEGER;
        // Names and types are paired by index and must stay the same length: DATA_TYPE at index 4
        // is n, TYPE_NAME at 5 is v, IS_NULLABLE at 17 is v. The four patterns go to CsvResultSet2
        // unchanged.
        return new CsvResultSet2(this, new String[] {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE",
                "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE", "REMARKS",
                "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE"},
                new int[] {v, v, v, v, n, v, n, n, n, n, n, v, v, n, n, n, n, v}, catalog, schemaPattern, tableNamePattern,
                columnNamePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        // Column and table privileges, best row identifiers and version columns don't exist for
        // plain files, so each returns the no-argument CsvResultSet2.
        return new CsvResultSet2();
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Primary, imported, exported and cross-reference keys are likewise not modelled.
        return new CsvResultSet2();
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getTypeInfo() throws SQLException {
        // No type list is built here.
        return new CsvResultSet2();
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return new CsvResultSet2();
    }

    public boolean supportsResultSetType(int type) throws SQLException {
        // Only forward-only cursors, which matches the connection rejecting every createStatement
        // overload that takes a result set type.
        return type == ResultSet.TYPE_FORWARD_ONLY;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // A read-only, forward-only cursor is the single combination that returns true.
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        // With forward-only, read-only results there are no in-place changes to see or detect, so
        // all nine visibility and detection flags are false.
        return false;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        // No batch support is claimed.
        return false;
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return new CsvResultSet2();
    }

    public Connection getConnection() throws SQLException {
        // Returns the same connection object that created this metadata.
        return connection;
    }

    public boolean supportsSavepoints() throws SQLException {
        // False, which matches the connection throwing on every savepoint method.
        return false;
    }

    public boolean supportsNamedParameters() throws SQLException {
        return false;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        return false;
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // No holdability is reported as supported, while getResultSetHoldability gives
        // CLOSE_CURSORS_AT_COMMIT, the same value as the connection's getHoldability.
        return false;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return 1;
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return 0;
    }

    public int getJDBCMajorVersion() throws SQLException {
        // JDBC 4.0 is reported.
        return 4;
    }

    public int getJDBCMinorVersion() throws SQLException {
        return 0;
    }

    public int getSQLStateType() throws SQLException {
        return 0;
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    public boolean supportsStatementPooling() throws SQLException {
        return false;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return null;
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Each row is the schema name followed by the catalog, in the order of the TABLE_SCHEM and
        // TABLE_CATALOG columns below.
        List<String[]> rows = new ArrayList<>();
        // Only direct subfolders are listed, since File::isDirectory filters out plain files. The
        // catalog argument is ignored because there is a single catalog.
        File[] folders = new File(connection.dataDirectory).listFiles(File::isDirectory);
        // listFiles returns null when the data directory is gone or can't be read, which yields an
        // empty result instead of an exception.
        if (folders != null) {
            for (File folder : folders) {
                // A null pattern keeps every folder; otherwise the folder name is tested against
                // the pattern with CsvResultSet2.matchesLike. Rows follow the order of listFiles,
                // which File doesn't guarantee.
                if (schemaPattern == null || CsvResultSet2.matchesLike(folder.getName(), schemaPattern)) {
                    // The catalog column repeats the data directory path, the same value
                    // getCatalogs returns.
                    rows.add(new String[] {folder.getName(), connection.dataDirectory});
                }
            }
        }
        // toArray with a zero-length array allocates one of the right size, so an empty list gives
        // a result with no rows.
        return new CsvResultSet2(this, new String[] {"TABLE_SCHEM", "TABLE_CATALOG"}, new int[] {Types.VARCHAR, Types.VARCHAR},
                rows.toArray(new String[0][]));
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return false;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        // Client info properties, functions, function columns and pseudo-columns are not modelled
        // either, so they too get the no-argument CsvResultSet2.
        return new CsvResultSet2();
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return new CsvResultSet2();
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Any interface is refused with the general-error SQLState S1000, consistent with
        // isWrapperFor returning false.
        throw new SQLException("[CsvDriver] Not a wrapper for " + iface.getName() + ".", "S1000");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return false;
    }
}

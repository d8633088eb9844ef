/*
 * Application-wide services: reading the product name and version at construction, walking and
 * comparing database models, storing settings, projects and other objects through
 * DomainObjectStorage, and loading dialect configurations. The constructor fills the version
 * fields once, and the getters at the end only return them. The compare method calls compareModels
 * twice. The forward pass links each object to its counterpart and records additions and attribute
 * differences on the first model. The swapped pass inserts drop placeholders for objects that
 * exist only in the second model. The dialect list is cached in one field: getDialectConfigs fills
 * it on first use, and getDialectConfig triggers that fill if it has not happened yet.
 */
package com.ixdezo.services.impl;

import com.ixdezo.api.plugins.dialect.Dialect;
import com.ixdezo.domain.ComparisonResult;
import com.ixdezo.domain.Model;
import com.ixdezo.domain.config.GlobalSettings;
import com.ixdezo.domain.config.Project;
import com.ixdezo.domain.dialect.DataType;
import com.ixdezo.domain.dialect.DialectConfig;
import com.ixdezo.domain.metamodel.ColumnInfo;
import com.ixdezo.domain.metamodel.DiffInfo;
import com.ixdezo.domain.metamodel.ForeignKeyInfo;
import com.ixdezo.domain.metamodel.IndexInfo;
import com.ixdezo.domain.metamodel.MetaInfo;
import com.ixdezo.domain.metamodel.MetaObjectIteration;
import com.ixdezo.domain.metamodel.ObjectInfo;
import com.ixdezo.domain.metamodel.ObjectRename;
import com.ixdezo.domain.metamodel.StoredProcedureInfo;
import com.ixdezo.domain.metamodel.TableInfo;
import com.ixdezo.domain.metamodel.TriggerInfo;
import com.ixdezo.gui.Application;
import com.ixdezo.gui.util.ClientUtil;
import com.ixdezo.gui.util.MessageDialog;
import com.ixdezo.gui.util.UIExceptionHandler;
import com.ixdezo.persistence.DomainObjectStorage;
import com.ixdezo.services.IAppServices;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppServices implements IAppServices {
   /**
    * Shared by all instances and used only to report objects that cannot be found and indices
    * skipped because they match a primary key.
    */
   private static Logger logger = LoggerFactory.getLogger( AppServices.class );
   /**
    * Lazy cache of every dialect configuration found in the config directory; it stays null until
    * getDialectConfigs or getDialectConfig first runs, and after that it is reused without
    * rescanning the directory.
    */
   private ArrayList<DialectConfig> dialectConfigs = null;

   /**
    * These defaults stay in effect when the constructor cannot read the version resource, because
    * it assigns the fields only after the properties load successfully.
    */
   private String APP_NAME = "KeyDeveloper";
   private String APP_VERSION_NUMBER = "";
   private String APP_VERSION_NUMBER_SEMANTIC = "";
   private String APP_NAME_VERSION = "";
   private String APP_VERSION = "";

   //============= Application =============
   public AppServices() {
      // If the resource is absent the stream is null and Properties.load throws, so control goes
      // to the catch block and the defaults above remain.
      try (InputStream in = AppServices.class.getResourceAsStream("/version.conf")) {
         Properties prop = new Properties();
         prop.load( in );

         // A key missing from the resource yields null from getProperty, and string concatenation
         // then embeds the text "null" in the derived values.
         APP_NAME = prop.getProperty( "app_productname" );
         // The values build on each other: for major 2, minor 1, patch 0 and suffix "beta", the
         // semantic number is "2.1.0", the full number is "2.1.0 beta", the name-and-version is
         // the product name followed by " 2.1.0 beta", and the version string is "Version 2.1.0
         // beta".
         APP_VERSION_NUMBER_SEMANTIC = prop.getProperty( "app_version_major" ) + "." + prop.getProperty( "app_version_minor" ) + "." + prop.getProperty( "app_version_patch" );
         APP_VERSION_NUMBER = APP_VERSION_NUMBER_SEMANTIC + " " + prop.getProperty( "app_version_suffix" );
         APP_NAME_VERSION = APP_NAME + " " + APP_VERSION_NUMBER;
         APP_VERSION = "Version " + APP_VERSION_NUMBER;
      }
      catch ( Exception ex ) {
         // A failure here does not stop construction; the user sees the exception and the service
         // keeps working with default version text.
         UIExceptionHandler.showException( ex );
      }
   }

   @Override
   @SuppressWarnings( "unchecked" )
   public void iterateModel(Model model, MetaObjectIteration itr) throws Exception {

      // the objects are not sorted in the model hashtable
      SortedSet keys = new TreeSet( model.getObjectsByName().keySet() );
      // Keys are visited in natural String order, so the callback sees objects in the same order
      // on every run, regardless of the map's internal ordering.
      for ( Object ts : keys ) {
         String path = ( String ) ts;
         // The lookup uses the lowercased key, so an entry whose stored key is not already
         // lowercase finds nothing here and is skipped silently.
         ObjectInfo objInfo = model.getObjectsByName().get( path.toLowerCase() );

         if ( objInfo != null ) {
            // The parent object is passed to the callback before any of its children, so a
            // callback can set up per-object state before the children arrive.
            itr.iterate( objInfo );

            if ( objInfo instanceof TableInfo ) {
               // Only real tables get their children visited, in the order columns, triggers,
               // foreign keys, indices; a TableInfo whose kind is "VIEW" is reported just once,
               // without children.
               if ( objInfo.getKind().equals( "TABLE" ) ) {
                  TableInfo table = ( TableInfo ) objInfo;

                  ArrayList<ColumnInfo> cols = table.getColumns();
                  for ( ColumnInfo col : cols ) {
                     itr.iterate( col );
                  }
                  ArrayList<TriggerInfo> triggers = table.getTriggers();
                  for ( TriggerInfo trigger : triggers ) {
                     itr.iterate( trigger );
                  }
                  ArrayList<ForeignKeyInfo> fkeys = table.getFkeys();
                  for ( ForeignKeyInfo fkey : fkeys ) {
                     itr.iterate( fkey );
                  }
                  ArrayList<IndexInfo> indices = table.getIndices();
                  for ( IndexInfo index : indices ) {
                     itr.iterate( index );
                  }
               }
            }
            else if ( objInfo instanceof StoredProcedureInfo ) {
               // A stored procedure entry serves as a container whose children are the individual
               // procedures, so the callback receives the container first and then each child.
               ArrayList<ObjectInfo> procs = objInfo.getChildren();
               for ( ObjectInfo proc : procs ) {
                  itr.iterate( proc );
               }
            }
         }
      }
   }

//----------------------------------------------------------------------------------------------------------------------------------------------------
   @Override
   public ComparisonResult compare(Model model1, Model model2) throws Exception {
      ComparisonResult res = null;
      // Both models must be physical, so that the compare works on real tables and columns;
      // otherwise the user is told why and the method returns null, which callers must handle.
      if ( !model1.isLogicalModel() && !model2.isLogicalModel() ) {
         // This forward pass walks only the first model's keys: it marks objects to add or change
         // and links each object to its counterpart through setComparedTo.
         res = compareModels( model1, model2, false );// finding differences
         // Objects that exist only in the second model are never visited by the forward pass, so
         // the models are swapped here. In this pass, drop placeholders are added to the first
         // model passed to compare. Its result and counts are discarded, so the returned
         // ComparisonResult holds only the forward counts.
         compareModels( model2, model1, true );// models swapped, to find objects to drop
      }
      else {
         MessageDialog.showInfo( "Logical model", "One of the selected models is logical (such as JPA). Please generate a database from the model and compare against that instead." );
      }
      return res;
   }

   /**
    * Used by the drop pass so that a table renamed in the model is not also dropped under its old
    * name. The old name is matched case-sensitively, and the scan stops at the first match.
    */
   private boolean anyTableRenamedFrom(Model model, String oldName) {
      boolean res = false;
      for ( ObjectInfo tinfo : model.getObjectsByKind( TableInfo.class ) ) {
         if ( tinfo.getRename() != null && tinfo.getRename().getOldName().equals( oldName ) ) {
            res = true;
            break;
         }
      }
      return res;
   }

   @SuppressWarnings( "unchecked" )
   private ComparisonResult compareModels(Model model1, Model model2, boolean findingDroppedObjects) throws Exception {
      // Get the dialect for model 1
      Dialect dialect = Dialect.getDialect( getDialectConfig( model1.getDialectName(), model1.getDialectVersion() ) );

      ComparisonResult res = new ComparisonResult();
      res.setCompared( new Date( System.currentTimeMillis() ) );

      // Only model1's names are walked; the caller handles the reverse direction by swapping the
      // arguments.
      SortedSet keys = new TreeSet( model1.getObjectsByName().keySet() );

      // missing counts objects absent from model2, and differences counts individual attribute
      // mismatches, so one column can add several to differences.
      int missing = 0;
      int differences = 0;

      for ( Object ts : keys ) {
         String path = ( String ) ts;
         ObjectInfo info1 = model1.getObjectsByName().get( path.toLowerCase() );
         ObjectInfo info2 = model2.getObjectsByName().get( path.toLowerCase() );

         // Comparison links are set only in the forward pass, so the swapped pass cannot overwrite
         // them with links in the other direction.
         if ( !findingDroppedObjects ) {
            if ( info1 != null ) {
               info1.setComparedTo( info2 );
            }
            if ( info2 != null ) {
               info2.setComparedTo( info1 );
            }
         }

         if ( info1 == null && info2 == null ) {
            // The ALL_PROCEDURES container is skipped without a warning; any other key that
            // resolves to nothing in either model is only logged.
            if ( path.equalsIgnoreCase( "ALL_PROCEDURES" ) ) {
               continue;
            }
            else {
               logger.warn( "Compare: could not find object " + path );
               continue;
            }
         }

         if ( info1 instanceof TableInfo ) {
            if ( info2 == null ) {
               if ( findingDroppedObjects ) {
                  // only drop the table if no table in model2 was renamed from it
                  if ( !anyTableRenamedFrom( model2, info1.getName() ) ) {
                     TableInfo tableDrop = new TableInfo( null );
                     tableDrop.setName( info1.getName() );
                     tableDrop.setKind( info1.getKind() );
                     tableDrop.setCompareState( MetaInfo.COMPARE_DROP );
                     tableDrop.appendCompareComment( "This object will be dropped" );
                     model2.addObject( tableDrop );
                  }
               }
               else {
                  // In the forward pass, a renamed table is compared against the model2 object
                  // stored under its old name. If no object exists under that name, info2 stays
                  // null and the check below skips the table.
                  if ( info1.getRename() != null ) {
                     info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );

                     // Lookup the objects previous name for comparison
                     info2 = model2.getObjectsByName().get( info1.getRename().getOldName() );// info2 is used below, to compare, so must be reset
                  }
                  else {
                     // A table with no counterpart and no rename is marked as an addition. It is
                     // not counted in missing here, and its columns are not walked, because the
                     // loop continues below.
                     info1.setCompareState( MetaInfo.COMPARE_ADD );// table is added
                     info1.appendCompareComment( "This object will be added" );
                     info1.getDiff().add( new DiffInfo( DiffInfo.DIFF_OBJECT_ADD, info1 ) );
                  }
               }

               // In the drop pass info2 is never reassigned, so a table missing from model2 always
               // stops here after its placeholder is handled.
               if ( info2 == null ) {
                  continue;
               }
            }


            // Views are compared only by definition. A view whose counterpart is a table is
            // reported as different, and when only one side has a definition that also counts as a
            // change.
            if ( info1.getKind().equals( "VIEW" ) ) {
               if ( !info2.getKind().equals( "VIEW" ) ) {
                  info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the view is different than the table that already exists
                  info1.appendCompareComment( "The view is a table in the compared model" );
                  differences++;
               }
               else if ( ( info1.getDefinition() == null && info2.getDefinition() != null ) ||
                       ( info1.getDefinition() != null && info2.getDefinition() == null ) ) {
                  info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the view is different if there is no def in table2 or table 1
                  info1.appendCompareComment( "View definition has changed" );
                  differences++;
               }
               else {
                  // All whitespace is removed before comparing. For example, "SELECT a,  b FROM t"
                  // and "SELECT a,b" followed by a newline and "FROM t" both become
                  // "SELECTa,bFROMt" and compare equal, while "select" against "SELECT" still
                  // differs.
                  String def1 = info1.getDefinition().replaceAll( "\\s+", "" );// compare does not have to say "different" if whitespace is different
                  String def2 = info2.getDefinition().replaceAll( "\\s+", "" );
                  if ( !def1.equals( def2 ) ) {
                     info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the view definitions differ
                     info1.appendCompareComment( "View definition has changed (using case sensitive comparison)" );
                     differences++;
                  }
               }
            }
            else if ( info2.getKind().equals( "VIEW" ) ) {
               // Unlike the view-against-table case above, this direction also records a
               // DIFF_TABLE_IS_VIEW entry that points at the model2 view.
               info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the table is a view in the compared model
               info1.appendCompareComment( "The table is a view in the compared model" );
               info1.getDiff().add( new DiffInfo( DiffInfo.DIFF_TABLE_IS_VIEW, info2 ) );// model db is view, selected model is table
               differences++;
            }
            else {// table vs table
               TableInfo table1 = ( TableInfo ) info1;
               TableInfo table2 = ( TableInfo ) info2;

               ArrayList<ColumnInfo> cols1 = table1.getColumns();
               for ( ColumnInfo col1 : cols1 ) {
                  // Columns are matched by name only. Columns that exist only in table2 are not
                  // visited here; the swapped pass finds them.
                  ColumnInfo col2 = table2.getColByName( col1.getName() );
                  if ( col2 == null ) {
                     // The ADD state and diff are set in both passes. In the swapped pass this
                     // marks the column on the model being walked, and the drop placeholder below
                     // goes into the other model's table.
                     col1.setCompareState( MetaInfo.COMPARE_ADD );// the column is missing in table2
                     col1.appendCompareComment( "This column will be added" );
                     col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_OBJECT_ADD, col1 ) );
                     if ( findingDroppedObjects ) {

                        // The placeholder copies the name, kind, type name and nullability, so
                        // that a drop statement can be generated without the original column.
                        ColumnInfo colDrop = new ColumnInfo( table2 );// link the parent to the dropped column
                        colDrop.setName( col1.getName() );
                        colDrop.setKind( col1.getKind() );
                        colDrop.setDataTypename( col1.getDataTypename() );
                        colDrop.setNullable( col1.getNullable() );

                        colDrop.setCompareState( MetaInfo.COMPARE_DROP );
                        colDrop.appendCompareComment( "This column will be dropped" );

                        table2.getColumns().add( colDrop );
                     }
                     missing++;
                     // Attribute checks need a counterpart column, and missing columns count
                     // toward missing rather than toward differences.
                     continue;// this makes no sense to compare if column is missing in table2
                  }

                  // Attribute differences are evaluated only in the forward pass; the swapped pass
                  // only looks for columns to drop.
                  if ( !findingDroppedObjects ) {
                     col1.setComparedTo( col2 );

                     // Compare data type
                     String typeName1 = col1.getDataTypename();
                     DataType dt1 = dialect.getConfig().getDataTypeByName( col1.getDataTypename() );
                     DataType dt2 = dialect.getConfig().getDataTypeByName( col2.getDataTypename() );

                     // Set and enum types are compared by their full type strings, ignoring case,
                     // because the allowed values are part of the type. Other types go through the
                     // dialect's equivalentTo check.
                     if ( dt1.isSetOrEnum() && !dialect.getTypeString( model1, col1 ).equalsIgnoreCase( dialect.getTypeString( model2, col2 ) ) ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.appendCompareComment( "Set or enum" );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_DATATYPE, col1 ) );
                        differences++;
                     }
                     else if ( !dt1.equivalentTo( dt2 ) ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.appendCompareComment( "Data type or length" );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_DATATYPE, col1 ) );
                        differences++;
                     }
                     else {
                        // The size check runs only when the types are equivalent. For example,
                        // varchar 50 against varchar 100 is reported, while a size mismatch on
                        // int, tinyint, the text types or a date and time type is ignored. A
                        // column1 size that is null or 0 is also ignored.
                        if ( !ClientUtil.safeEquals( col1.getColumnSize(), col2.getColumnSize() ) ) {
                           DataType dt = dialect.getConfig().getDataTypeByName( col1.getDataTypename() );
                           if ( dt != null && !dt.getCategory().equals( "Date and time" ) && !typeName1.equalsIgnoreCase( "tinyint" ) && !typeName1.equalsIgnoreCase( "int" ) && !typeName1.equalsIgnoreCase( "text" ) && !typeName1.equalsIgnoreCase( "longtext" ) && !typeName1.equalsIgnoreCase( "mediumtext" )
                           ) {
                              if ( col1.getColumnSize() != null && col1.getColumnSize().intValue() > 0 ) {
                                 col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                                 col1.appendCompareComment( "Data type or length" );
                                 col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_DATATYPE, col1 ) );
                                 differences++;
                              }
                           }
                        }
                     }


                     // Each check from here on independently sets the DIFFERENT state and appends
                     // its own comment, so one column can collect several comments and diff
                     // entries, and each one adds to differences.
                     List<DiffInfo> dialectColumnDiffs = dialect.compareColumns( col1, col2 );
                     if ( dialectColumnDiffs.size() > 0 ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.appendCompareComment( "Dialect specific column differences" );
                        col1.getDiff().addAll( dialectColumnDiffs );
                        differences += dialectColumnDiffs.size();
                     }

                     if ( !ClientUtil.safeEquals( col1.getDefaultValue(), col2.getDefaultValue() ) ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_DEFAULT_VALUE, col1 ) );
                        col1.appendCompareComment( "Default value" );
                        differences++;
                     }
                     // Nullability is held as a string and compared ignoring case.
                     if ( !col1.getNullable().equalsIgnoreCase( col2.getNullable() ) ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_NULLABILITY, col1 ) );

                        if ( typeName1.equalsIgnoreCase( "text" ) )
                           col1.appendCompareComment( "Nullability (not accurate for text columns in EA models)" );
                        else
                           col1.appendCompareComment( "Nullability" );

                        differences++;
                     }
                     // Only the primary key flag per column is compared. The mismatch is recorded
                     // on the table, not on the column's state: one DIFF_TABLE_PKEY_DIFFERENT
                     // entry is created for the first mismatching column, and every later
                     // mismatching column is added to its data. For example, flags that differ on
                     // two columns give one table diff and add 2 to differences.
                     if ( col1.isPrimaryKeyColumn() != col2.isPrimaryKeyColumn() ) {
                        col1.appendCompareComment( "Primary key different or missing" );// the content of the primary key is not compared here, just the PK flag
                        // Single diff for the primary key of the table
                        DiffInfo pkeyDiff = table1.findDiff( DiffInfo.DIFF_TABLE_PKEY_DIFFERENT );
                        if ( pkeyDiff == null ) {
                           pkeyDiff = new DiffInfo( DiffInfo.DIFF_TABLE_PKEY_DIFFERENT, col1 );
                           table1.getDiff().add( pkeyDiff );
                           table1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        }
                        pkeyDiff.getData().add( col1 );
                        differences++;
                     }
                     if ( col1.isAutoIncrement() != col2.isAutoIncrement() ) {
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.appendCompareComment( "Auto increment" );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_COL_AUTO_INC, col1 ) );
                        differences++;
                     }

                     // See if ALTER TABLE is needed
                     String colChanges = dialect.getColumnChanges( model1, col1, col2 );
                     if ( ClientUtil.isValidString( colChanges ) ) {
                        col1.setAppendSql( colChanges );
                        col1.getDiff().add( new DiffInfo( DiffInfo.DIFF_SQL, col1 ) );
                        col1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        col1.appendCompareComment( "Dialect specific" );
                        differences++;
                     }
                  }
               }

               // See if ALTER TABLE is needed
               String tableChanges = dialect.getTableChanges( ( TableInfo ) info1, ( TableInfo ) info2 );
               if ( ClientUtil.isValidString( tableChanges ) ) {
                  info1.setAppendSql( tableChanges );
                  info1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
               }

               // Triggers are matched by name; a trigger found only in table2 is picked up by the
               // swapped pass.
               ArrayList<TriggerInfo> triggers1 = table1.getTriggers();
               for ( TriggerInfo trigger1 : triggers1 ) {
                  TriggerInfo trigger2 = table2.getTriggerByName( trigger1.getName() );
                  if ( trigger2 == null ) {
                     trigger1.setCompareState( MetaInfo.COMPARE_ADD );// the whole trigger is different (missing)
                     trigger1.appendCompareComment( "Missing trigger" );
                     missing++;
                     // In the drop pass, the placeholder with only the trigger name is attached to
                     // table2 of this call, which is the first model given to compare.
                     if ( findingDroppedObjects ) {
                        TriggerInfo triggerDrop = new TriggerInfo( table2 );// link the parent to the dropped trigger
                        triggerDrop.setName( trigger1.getName() );
                        triggerDrop.setCompareState( MetaInfo.COMPARE_DROP );
                        triggerDrop.appendCompareComment( "This trigger will be dropped" );
                        table2.getTriggers().add( triggerDrop );
                     }
                  }
                  else if ( ( trigger1.getDefinition() == null && trigger2.getDefinition() != null ) ||
                          ( trigger1.getDefinition() != null && trigger2.getDefinition() == null ) ) {
                     trigger1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the trigger is different if there is no def in trigger2 or trigger 1
                     trigger1.appendCompareComment( "Trigger definition" );
                     differences++;
                  }
                  else {
                     // This comparison removes whitespace and is case-sensitive, as for view
                     // definitions.
                     String def1 = trigger1.getDefinition().replaceAll( "\\s+", "" );// compare does not have to say "different" if whitespace is different
                     String def2 = trigger2.getDefinition().replaceAll( "\\s+", "" );
                     if ( !def1.equals( def2 ) ) {
                        trigger1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the trigger definitions differ
                        trigger1.appendCompareComment( "Trigger definition (using case sensitive comparison)" );
                        differences++;
                     }
                  }
               }

               ArrayList<ForeignKeyInfo> fkeys1 = table1.getFkeys();
               for ( ForeignKeyInfo fkey1 : fkeys1 ) {
                  // Foreign keys are matched by equivalence, not by name, so a renamed key with
                  // the same meaning counts as present.
                  ForeignKeyInfo fkey2 = table2.getEquivalentFK( fkey1 );
                  if ( fkey2 == null ) {
                     // Keys flagged to skip DDL generation are neither reported as missing nor
                     // given a drop placeholder.
                     if ( !fkey1.isSkipGenerateDDL() ) {
                        fkey1.setCompareState( MetaInfo.COMPARE_ADD );// the FK is missing
                        fkey1.appendCompareComment( "This foreign key will be added" );
                        missing++;
                        if ( findingDroppedObjects ) {

                           ForeignKeyInfo fkeyDrop = new ForeignKeyInfo( table2 );// link the parent to the dropped fk
                           fkeyDrop.setName( fkey1.getName() );
                           fkeyDrop.setSource( fkey1.getSource() );

                           fkeyDrop.setCompareState( MetaInfo.COMPARE_DROP );
                           fkeyDrop.appendCompareComment( "This foreign key will be dropped" );
                           // Drop placeholders are inserted at position 0, so they come before the
                           // table's existing foreign keys in its list.
                           table2.getFkeys().add( 0, fkeyDrop );// add fk as first FK for the table
                        }
                     }
                  }
                  else if ( fkey2.getName().equals( "<targetmissing>" ) ) {
                     fkey1.setCompareState( MetaInfo.COMPARE_ADD );// the FK is missing
                     fkey1.appendCompareComment( "The target table is missing (probably removed from the model)" );
                     missing++;
                  }
                  else {
                     // name differences of equivalent foreign keys are not reported
                     fkey1.getName().equalsIgnoreCase( fkey2.getName() );
                  }
               }

               ArrayList<IndexInfo> indices1 = table1.getIndices();
               for ( IndexInfo index1 : indices1 ) {
                  IndexInfo index2 = table2.getEquivalentIndex( index1 );
                  if ( index2 == null ) {
                     // When comparing: If the "primary key is an index" in the dialect, then don't add the index
                     DialectConfig config = Application.getInstance().getServices().getDialectConfig( model1.getDialectName(), model1.getDialectVersion() );
                     boolean add = true;
                     // When the dialect treats the primary key as an index, an index whose sorted
                     // column names equal table2's primary key columns is not reported as missing.
                     // For example, an index on (id) against a primary key on (id) is only logged.
                     if ( config.getPrimaryKeyIsIndex() ) {
                        // If the index matches the primary key, don't add it
                        TreeSet indexCols = ObjectInfo.getColumnNames( index1.getColumns() );
                        TreeSet pkeyCols = ObjectInfo.getColumnNames( Arrays.asList( table2.getPkeys() ) );
                        add = !indexCols.equals( pkeyCols );
                     }
                     if ( add && !index1.isSkipGenerateDDL() ) {
                        index1.setCompareState( MetaInfo.COMPARE_ADD );// the index is missing
                        index1.appendCompareComment( "This index will be added" );
                        missing++;
                     }
                     else {
                        // This branch is also reached when index1 is flagged to skip DDL
                        // generation, in which case the same message is logged.
                        logger.info( "Index '" + index1.getName() + "' ignored as it corresponds to primary key. You can set the dialects primaryKeyIsIndex setting to change this behavior." );
                     }

                     if ( findingDroppedObjects ) {
                        // The drop decision uses model2's dialect, with the same test against
                        // table2's primary key columns, so an index that only mirrors the primary
                        // key is kept.
                        config = Application.getInstance().getServices().getDialectConfig( model2.getDialectName(), model2.getDialectVersion() );
                        boolean drop = true;
                        if ( config.getPrimaryKeyIsIndex() ) {
                           // If the index matches the primary key, don't drop it
                           TreeSet indexCols = ObjectInfo.getColumnNames( index1.getColumns() );
                           TreeSet pkeyCols = ObjectInfo.getColumnNames( Arrays.asList( table2.getPkeys() ) );
                           drop = !indexCols.equals( pkeyCols );
                        }
                        if ( drop ) {
                           addDropIndex( table2, index1 );// the index will be dropped
                        }
                        else {
                           logger.info( "Index '" + index1.getName() + "' is not in the model, but was not dropped as it corresponds to a primary key. You can set the dialects primaryKeyIsIndex setting to change this behavior." );
                        }
                     }
                  }
                  else if ( !index1.getName().equalsIgnoreCase( index2.getName() ) ) {
                     // The indices are equivalent but have different names. If table2 already has
                     // an index named like index1, ignoring case, nothing is recorded.
                     boolean found = false;

                     // If there is already an existing index with the same name then ignore this index (don't add it)
                     ArrayList<IndexInfo> indices2 = table2.getIndices();
                     for ( IndexInfo index : indices2 ) {
                        if ( index1.getName().equalsIgnoreCase( index.getName() ) ) {
                           found = true;
                           break;
                        }
                     }
                     if ( !found ) {
                        index1.setCompareState( MetaInfo.COMPARE_ADD );// the index is different because it (at least) has a different name
                        // The rename runs from the existing name to the new one. For example, an
                        // index "ix_a" in table2 that matches "idx_a" records a rename from "ix_a"
                        // to "idx_a", marks the index for recreation, and counts it as a
                        // difference rather than as missing.
                        index1.setRename( new ObjectRename( index2.getName(), index1.getName() ) );

                        index1.appendCompareComment( "The indices are equivalent, but have different names. Recreating the index." );
                        differences++;
                     }
                  }
                  else {
                     // Check for differences in the index properties
                     if ( index1.isUnique() && !index2.isUnique() ) {
                        index1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        index1.appendCompareComment( "Index unique" );
                        differences++;
                     }
                     if ( index1.isClustered() && !index2.isClustered() ) {
                        index1.setCompareState( MetaInfo.COMPARE_DIFFERENT );
                        index1.appendCompareComment( "Index clustered" );
                        differences++;
                     }
                  }
               }
            }
         }
         else if ( info1 instanceof StoredProcedureInfo ) {
            // info1 here is a container of procedures; each child is looked up by name among the
            // children of the model2 object stored under the same key.
            ArrayList<ObjectInfo> procs = info1.getChildren();
            for ( ObjectInfo proc : procs ) {
               StoredProcedureInfo sp1 = ( StoredProcedureInfo )proc;

               StoredProcedureInfo sp2 = null;
               if ( info2 != null ) {
                  if ( info2.getChildByName( sp1.getName() ) != null ) {
                     sp2 = ( StoredProcedureInfo )info2.getChildByName( sp1.getName() );
                  }
               }
               if ( sp2 == null ) {
                  proc.setCompareState( MetaInfo.COMPARE_ADD );// the procedure is missing
                  proc.appendCompareComment( "This procedure will be added" );
                  missing++;
                  if ( findingDroppedObjects ) {

                     // Dropped procedures are collected under one ALL_PROCEDURES container in
                     // model2. It is created on first need and stored under its lowercased name,
                     // and that key is skipped by the walk above.
                     ObjectInfo allProcs = model2.getObjectsByName().get( "ALL_PROCEDURES".toLowerCase() );
                     if ( allProcs == null ) {
                        StoredProcedureInfo all = new StoredProcedureInfo( null );
                        all.setName( "ALL_PROCEDURES" );
                        model2.getObjectsByName().put( "ALL_PROCEDURES".toLowerCase(), all );
                        allProcs = all;
                     }
                     StoredProcedureInfo procDrop = new StoredProcedureInfo( allProcs );
                     procDrop.setName( sp1.getName() );
                     procDrop.setCompareState( MetaInfo.COMPARE_DROP );
                     procDrop.appendCompareComment( "This procedure will be dropped" );
                     allProcs.getChildren().add( procDrop );
                  }
               }
               else {
                  if ( ( sp1.getDefinition() == null && sp2.getDefinition() != null ) ||
                          ( sp1.getDefinition() != null && sp2.getDefinition() == null ) ) {
                     sp1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the SP is different if there is no def in SP2 or SP 1
                     sp1.appendCompareComment( "Procedure definition" );
                     differences++;
                  }
                  else {
                     // Definitions are compared with all whitespace removed and case-sensitively,
                     // as for views and triggers.
                     String def1 = sp1.getDefinition().replaceAll( "\\s+", "" );// compare does not have to say "different" if whitespace is different
                     String def2 = sp2.getDefinition().replaceAll( "\\s+", "" );
                     if ( !def1.equals( def2 ) ) {
                        sp1.setCompareState( MetaInfo.COMPARE_DIFFERENT );// the procedure definitions differ
                        sp1.appendCompareComment( "Procedure definition (using case sensitive comparison)" );
                        differences++;
                     }
                  }
               }
            }
         }
      }

      // The result carries both models because all states, diffs and placeholders were written
      // into their object graphs rather than into the result.
      res.setModel1( model1 );
      res.setModel2( model2 );
      res.setMissing( missing );
      res.setDifferences( differences );
      return res;
   }
//----------------------------------------------------------------------------------------------------------------------------------------------------

   private void addDropIndex(TableInfo table, IndexInfo existingIndex) {
      // The placeholder holds only the name and the DROP state and is inserted first in the
      // table's index list, so it comes before the remaining indices.
      IndexInfo idxDrop = new IndexInfo( table );// link the parent to the dropped index
      idxDrop.setName( existingIndex.getName() );
      idxDrop.setCompareState( MetaInfo.COMPARE_DROP );// the index will be dropped
      idxDrop.appendCompareComment( "This index will be dropped" );
      table.getIndices().add( 0, idxDrop );// add index as first index for the table
   }

   //============= SETTINGS =============
   @Override
   public GlobalSettings openSettings() throws Exception {
      // The settings path depends on the base directory, so an empty base directory is rejected
      // before any file access.
      if ( !ClientUtil.isValidString( ClientUtil.getBasedir() ) ) {
         throw new IllegalArgumentException( "Invalid base directory" );
      }

      DomainObjectStorage store = new DomainObjectStorage( ClientUtil.getBasedir() + "/config/settings.config" );
      GlobalSettings settings = ( GlobalSettings )store.load();
      // When nothing is stored yet, fresh defaults are returned; they are not written to disk
      // until putSettings is called.
      if ( settings == null ) {
         settings = new GlobalSettings();
      }
      return settings;
   }

   @Override
   public GlobalSettings putSettings(GlobalSettings settings) throws Exception {
      if ( !ClientUtil.isValidString( ClientUtil.getBasedir() ) ) {
         throw new IllegalArgumentException( "Invalid base directory" );
      }

      // The same path as openSettings is used, so settings saved here are what openSettings loads
      // next time; the same instance is returned.
      DomainObjectStorage store = new DomainObjectStorage( ClientUtil.getBasedir() + "/config/settings.config" );
      store.save( settings );
      return settings;
   }

   //============= Projects =============
   public Project openProject(String file) throws Exception {
      DomainObjectStorage store = new DomainObjectStorage( file );
      // The stored object is cast to Project, so a file that holds another type fails with a
      // ClassCastException.
      return ( Project )store.load();
   }

   public Project putProject(Project project) throws Exception {
      // The project's own path decides where it is written, so that path must be set before
      // saving.
      DomainObjectStorage store = new DomainObjectStorage( project.getPath() );
      store.save( project );
      return project;
   }

   public Object loadObject(String file) throws Exception {
      // A relative path is resolved against the base directory with the platform separator; for
      // example, "config/x.config" becomes the base directory, a separator, then
      // "config/x.config". Absolute paths are used unchanged.
      if ( !new File( file ).isAbsolute() ) {
         file = ClientUtil.getBasedir() + File.separator + file;
      }
      DomainObjectStorage store = new DomainObjectStorage( file );
      return store.load();
   }

   public void saveObject(String file, Object obj) throws Exception {
      // Unlike loadObject, the path is passed on as given, without resolving it against the base
      // directory.
      DomainObjectStorage store = new DomainObjectStorage( file );
      store.save( obj );
   }

   //============= Dialect handling =============

   @Override
   public List<DialectConfig> getDialectConfigs() throws Exception {
      if ( dialectConfigs == null ) {
         dialectConfigs = new ArrayList<>();
         // Only plain files named "dialect.*.config", ignoring case, in the config directory are
         // loaded.
         File[] files = new File( ClientUtil.getBasedir() + "/config" ).listFiles();
         for ( File file : files ) {
            String fname = file.getName().toLowerCase();
            if ( file.isFile() && fname.startsWith( "dialect." ) && fname.endsWith( ".config" ) ) {
               DialectConfig config = ( DialectConfig )loadObject( file.getAbsolutePath() );
               dialectConfigs.add( config );

               //Check if a database driver needs to be loaded now
               if ( config.getDriverName() != null && config.getDriverName().length() > 0 ) {
                  // Loading the driver class by name runs its static initialization when the
                  // configuration is read, so the driver is available before any connection is
                  // made.
                  Class.forName( config.getDriverName() );
               }
            }
         }
         // Sorting relies on DialectConfig's natural order, and getDialectConfig falls back to the
         // last entry in this order.
         Collections.sort( dialectConfigs );
      }
      return dialectConfigs;
   }

   @Override
   public DialectConfig getDialectConfig(String dialectName, String dialectVersion) throws Exception {
      if ( dialectConfigs == null ) {
         getDialectConfigs();
      }
      DialectConfig res = null;

      ArrayList<DialectConfig> candidates = new ArrayList<>();
      // Candidates are matched by dialect name ignoring case and keep the sorted order of the
      // cached list.
      for ( DialectConfig conf : dialectConfigs ) {
         if ( conf.getDialectName().equalsIgnoreCase( dialectName ) ) {
            candidates.add( conf );
         }
      }
      if ( candidates.size() > 0 ) {
         // An exact version match, ignoring case, wins. With no version given, or no candidate
         // matching it, the last candidate is used; for example, a request for an unknown version
         // returns the last-sorted config of that dialect. With no name match the result is null.
         if ( dialectVersion != null && dialectVersion.length() > 0 ) {
            for ( DialectConfig conf : candidates ) {
               if ( conf.getDialectVersion().equalsIgnoreCase( dialectVersion ) ) {
                  res = conf;
                  break;
               }
            }
         }
         if ( res == null ) {
            res = candidates.get( candidates.size() - 1 );
         }
      }
      return res;
   }

   @Override
   public String getAppName() {
      return APP_NAME;
   }

   @Override
   public String getVersionNumberSemantic() {
      return APP_VERSION_NUMBER_SEMANTIC;
   }

   @Override
   public String getVersionNumberAndPatch() {
      // Returns the semantic number followed by a space and the version suffix, as built in the
      // constructor.
      return APP_VERSION_NUMBER;
   }

   @Override
   public String getProductNameAndVersion() {
      return APP_NAME_VERSION;
   }

   @Override
   public String getVersionString() {
      return APP_VERSION;
   }
}

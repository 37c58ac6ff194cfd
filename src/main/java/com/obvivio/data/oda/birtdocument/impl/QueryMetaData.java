/*
 * Builds result metadata from a query definition's bindings, so columns can be described when no
 * stored binding metadata exists. The constructor copies the binding map's values once, in that
 * map's iteration order, and every per-column call uses 1-based indexes into that copy.
 */
package com.obvivio.data.oda.birtdocument.impl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.birt.core.data.DataType;
import org.eclipse.birt.core.exception.BirtException;
import org.eclipse.birt.data.engine.api.IBaseQueryDefinition;
import org.eclipse.birt.data.engine.api.IResultMetaData;
import org.eclipse.birt.data.engine.api.querydefn.Binding;
import org.eclipse.birt.data.engine.core.DataException;

public class QueryMetaData implements IResultMetaData
{
	/**
	 * Column i (1-based) is bindings.get(i - 1); the order comes from the definition's binding
	 * map.
	 */
	private List<Binding> bindings = new ArrayList<Binding>( );
	 
    public QueryMetaData(IBaseQueryDefinition queryDefn)
            throws DataException
    {
    	bindings.addAll( queryDefn.getBindings( ).values( ) );
     }
    
    public int getColumnCount() 
    {
        return bindings.size();
    }

    /**
     * Accepts 1 to the binding count. With 3 bindings, indexes 0 and 4 throw DataException, and
     * index 3 reads bindings.get(2).
     */
    private void checkIndexRange(int index) throws DataException
    {
		if ( index <= 0 | index > bindings.size( ) )
		{
			throw new DataException( "data.engine.InvalidFieldIndex" ); //$NON-NLS-1$
        }
    }
    
    public String getColumnName(int index) throws BirtException 
    {
        checkIndexRange(index);
        return bindings.get( index - 1 ).getBindingName( );
    }

    public int getColumnType( int index ) throws BirtException
    {
		checkIndexRange( index );
		return bindings.get( index - 1 ).getDataType( );
	}
	
    /**
     * The alias is the binding name, so callers that prefer the alias get the same value as
     * getColumnName.
     */
    public String getColumnAlias(int index) throws BirtException 
    {
        return getColumnName(index);
    }
    

    public String getColumnTypeName(int index) throws BirtException 
    {
        checkIndexRange(index);
        return DataType.getName(bindings.get(index-1).getDataType());
    }

    /**
     * Returns null with no range check, since bindings carry no native type.
     */
    public String getColumnNativeTypeName(int index) throws BirtException 
    {
        return null;
    }
    
    public String getColumnLabel(int index) throws BirtException 
    {
        checkIndexRange(index);
        return bindings.get(index-1).getDisplayName();
    }
    
    
    public boolean isComputedColumn(int index) throws BirtException {
        return false;
    }

}

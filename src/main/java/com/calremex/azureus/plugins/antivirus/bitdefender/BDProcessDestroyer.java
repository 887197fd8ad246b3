/*
 * Keeps its own list of launched processes so they can be killed on demand, and also registers
 * each one with a commons-exec shutdown-hook destroyer so it is killed when the JVM exits. After
 * destroy() sets the destroyed flag, add() kills a new process at once and returns false instead
 * of tracking it. The list and the flag are guarded by this object's lock.
 */
package com.calremex.azureus.plugins.antivirus.bitdefender;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.exec.ProcessDestroyer;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;

public class 
BDProcessDestroyer 
	implements ProcessDestroyer
{
	private ShutdownHookProcessDestroyer 		delegate = new ShutdownHookProcessDestroyer();
	private List<Process>						processes = new ArrayList<Process>();
	private boolean 							destroyed;
	
		// processes added after destroy() are killed straight away
	
	public boolean 
	add(
		Process p )
	{
		boolean	kill_it = false;
		
		synchronized( this ){
			
			if ( destroyed ){
				
				kill_it = true;
				
			}else{
				
				processes.add( p );
			}
		}
		
		if ( kill_it ){
			
			p.destroy();
			
			return( false );
			
		}else{
			
			return( delegate.add( p ));
		}
	}
	
	public boolean 
	remove(
		Process p )
	{
		synchronized( this ){
			
			processes.remove( p );
		}
		
		return( delegate.remove( p ));
	}
	
	public int 
	size()
	{
		return( delegate.size());
	}
	
	public void 
	destroy()
	{
		// The list is copied under the lock and the kills happen outside it, so a slow
		// Process.destroy() does not hold the lock against add or remove.
		List<Process>	to_kill = new LinkedList<Process>();
		
		synchronized( this ){

			destroyed	= true;
			
			to_kill.addAll( processes );
		}		
		
		for ( Process p: to_kill ){
			
			p.destroy();
		}
	}
}

/*
 * Gets a server's serial number: a LinuxServerState reads its serial file, and the NT case returns
 * a fixed number.
 */
package com.rentalin.util;

public class SerialNoVisitor extends Visitor
{

	public Integer visitLinuxServerState( Object server_state2 )
	{
		LinuxServerState server_state = (LinuxServerState)server_state2;
		return (Integer)server_state.getSerialNumber();
	}

	public Integer visitNTServerState( Object server_state2 )
	{
		return new Integer(300454);
	}
}

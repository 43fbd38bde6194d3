/*
 * Holds one peripheral read from an SVD description: version, group name and base address as plain
 * strings, plus lists of address blocks, interrupts and registers. Name and description come
 * through setters inherited from AbstractSVDElement. The copy constructor shares its list objects
 * with the source peripheral. The two lookup methods search those lists by exact name.
 */
package fr.ac6.mcu.ide.core.svd;

import java.util.ArrayList;
import java.util.Iterator;

public class PeripheralType extends AbstractSVDElement
{

    /**
     * String names for the peripheral tag, then for its single-value children, then for its
     * repeated children.
     */
    public static String PERIPHERAL = "peripheral";

    public static String NAME = "name";
    public static String VERSION = "version";
    public static String DESCRIPTION = "description";
    public static String GROUP_NAME = "groupName";
    public static String BASE_ADDRESS = "baseAddress";

    public static String ADDRESS_BLOCK = "addressBlock";
    public static String INTERRUPT = "interrupt";
    public static String REGISTERS = "registers";

    private String version;
    private String groupName;
    /**
     * Kept as the raw text from the description; nothing here parses or checks it.
     */
    private String baseAddress;

    private ArrayList<AddressBlockType> listAddressBlock;
    private ArrayList<InterruptType> listInterrupt;
    private ArrayList<RegisterType> listRegisters;

    /**
     * Starts with empty lists, so a fresh instance can be iterated by the lookups without a null
     * check and just returns null.
     */
    public PeripheralType()
    {
        super();
        setListAddressBlock(new ArrayList<>());
        setListInterrupt(new ArrayList<>());
        setListRegisters(new ArrayList<>());
    }

    /**
     * Scalar values are copied, but each list field receives the same list object as the source,
     * so adding a register to this copy also adds it to the parent. A null parent throws
     * NullPointerException.
     */
    public PeripheralType(PeripheralType parentPeripheral)
    {
        super();

        this.setName(parentPeripheral.getName());
        this.setVersion(parentPeripheral.getVersion());
        this.setDescription(parentPeripheral.getDescription());
        this.setGroupName(parentPeripheral.getGroupName());
        this.setBaseAddress(parentPeripheral.getBaseAddress());
        this.setListAddressBlock(parentPeripheral.getListAddressBlock());
        this.setListInterrupt(parentPeripheral.getListInterrupts());
        this.setListRegisters(parentPeripheral.getListRegisters());
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public String getBaseAddress()
    {
        return baseAddress;
    }

    public void setBaseAddress(String baseAddress)
    {
        this.baseAddress = baseAddress;
    }

    public ArrayList<RegisterType> getListRegisters()
    {
        return listRegisters;
    }

    public void setListRegisters(ArrayList<RegisterType> listRegisters)
    {
        this.listRegisters = listRegisters;
    }

    public ArrayList<AddressBlockType> getListAddressBlock()
    {
        return listAddressBlock;
    }

    public void setListAddressBlock(ArrayList<AddressBlockType> listAddressBlock)
    {
        this.listAddressBlock = listAddressBlock;
    }

    public ArrayList<InterruptType> getListInterrupts()
    {
        return listInterrupt;
    }

    public void setListInterrupt(ArrayList<InterruptType> listInterrupt)
    {
        this.listInterrupt = listInterrupt;
    }

    @Override
    public String toString()
    {
        return "Peripheral : " + getName() + " " + "(" + getDescription() + ")";
    }

    /**
     * Linear scan returning the first register whose name equals the argument exactly,
     * case-sensitive; returns null for an empty list, no match or a null argument. A register with
     * a null name throws here.
     */
    public RegisterType getRegister(String registerName)
    {
        RegisterType reg;
        for (Iterator<RegisterType> iterator = this.getListRegisters().iterator(); iterator.hasNext();)
        {
            reg = iterator.next();
            if (reg.getName().equals(registerName))
            {
                return reg;
            }
        }
        return null;
    }

    /**
     * Same search over the interrupt list; the parameter is compared against interrupt names, not
     * register names.
     */
    public InterruptType getInterrupt(String registerName)
    {
        InterruptType interrupt;
        for (Iterator<InterruptType> iterator = this.getListInterrupts().iterator(); iterator.hasNext();)
        {
            interrupt = iterator.next();
            if (interrupt.getName().equals(registerName))
            {
                return interrupt;
            }
        }
        return null;
    }
}

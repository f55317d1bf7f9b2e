/*
 * Describes one kind of item rather than each owned item: its category, name, level and price,
 * plus a type and amount that together fix its effect, which getEffectText turns into a display
 * line.
 */
package JalbeZo;

public class ItemInfo
{
    /*
     * ItemInfo 不记录每一样物品的信息，只记录物品的类型
     */

    byte category; /* Item 种类 */
    String name; /* name */
    byte level; /* level 是装备的品级 */
    int price; /* 价格 */

    /*
     * type  amount 是关键元素，一个定义类型，一个定义大小。
     */
    byte type; /* type */
    int amount; /* amount */

    /**
     * Arguments arrive in a different order from the fields: type before name, and amount before
     * price.
     */
    public ItemInfo(byte category, byte type, String name, int amount,
                        int price, byte level)
    {
        this.category = category;
        this.name = name;
        this.price = price;
        this.type = type;
        this.amount = amount;
        this.level = level;
    }

    /*
     * 返回此物品的功效
     */
    public String getEffectText()
    {
        String ret = "";
        // With type GameScene.ITEM_HP and amount 50 the text ends in "+50"; a type matching no
        // case returns the empty string.
        switch (type)
            {
            default:
                break;

            case GameScene.WEAPON_BLADE:
                ret = "王贵专用， 攻击力+" + amount;
                break;

            case GameScene.WEAPON_SPEAR:
                ret = "岳飞、汤怀所用，攻击力+" + amount;
                break;

            case GameScene.WEAPON_HOOK:
                ret = "张显专用， 攻击力+" + amount;
                break;

            case GameScene.WEAPON_MACE:
                ret = "牛皋专用， 攻击力+" + amount;
                break;

            case GameScene.ITEM_ARMOR:
                ret = "防具， 防御力+" + amount;
                break;

            case GameScene.ITEM_HP:
                ret = "恢复生命用道具，生命+" + amount;
                break;

            case GameScene.ITEM_MP:
                ret = "恢复内力用道具，内力+" + amount;
                break;

            case GameScene.ITEM_STRESS:
                ret = "减压用道具，压力-" + amount;
                break;
            }

        return ret;
    }
}
